/*
 * Checks the life of an owned original ship in the shared OriginalsData record, which is keyed by
 * the ship's class. Adding the ship to the world books its owner. Overwhelming damage leaves it
 * downed but alive, and kill() marks the record fallen with a stored snapshot.
 */
package com.brirera.shincolle.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.capability.OriginalsData;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.init.ModEntities;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import org.junit.jupiter.api.Test;

/** An owned original is booked as it joins the world, goes down instead of dying, and a kill leaves it fallen, to return. */
class OriginalsTest {
    @Test
    void anOwnedOriginalIsBookedGoesDownAndFallsOnlyToAKill() {
        ServerPlayer owner = Story.player("Founder", 7580, false);
        OriginalsData data = OriginalsData.get(TestHost.SERVER);
        PlayableShipEntity ship = ModEntities.KONGOU.get().create(TestHost.level(), EntitySpawnReason.EVENT);
        int cls = ship.getShipClass();
        // The record for this class is cleared first, so the owner asserted below can only come
        // from this spawn's booking.
        data.remove(cls);
        ship.setOwnerUUID(owner.getUUID());
        ship.setPos(7580, 64, 4);
        TestHost.level().addFreshEntity(ship);
        assertEquals(owner.getUUID(), data.get(cls).owner);
        // The damage is far beyond any health value, and the test expects the ship to end up
        // downed yet still alive.
        ship.hurt(TestHost.level().damageSources().playerAttack(owner), 10_000f);
        assertTrue(ship.isDowned() && ship.isAlive());
        ship.kill();
        assertTrue(data.get(cls).fallen && data.get(cls).snapshot != null);
        // The entity is discarded and the record removed, so nothing of this class carries into
        // later runs.
        ship.discard();
        data.remove(cls);
    }
}
