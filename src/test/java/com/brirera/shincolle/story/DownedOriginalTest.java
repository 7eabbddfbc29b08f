/*
 * Tests the originals' hooks using Kongou ships made by one helper, which first clears that
 * class's originals record so each test starts with the class unclaimed. The first test downs an
 * owned ship and checks that another player is refused. The owner then picks the ship up, drops it
 * by sneaking for a tick, and the ship is ticked on a healing capsule until it is well. The second
 * test kills an unowned ship, ticks it through sinking and looks for a returned ownerless captain
 * near its faction's hall.
 */
package com.brirera.shincolle.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.capability.OriginalsData;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.utility.FactionHelper;
import com.brirera.shincolle.utility.OriginalsHelper;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** The originals' hooks: a downed original is carried by its owner only, dropped when the owner sneaks and healed on a capsule; an unowned one that sinks is sent to its faction's hall as an unowned captain instead of leaving an egg. */
class DownedOriginalTest {
    /**
     * A null owner leaves the ship unowned, which the sinking test relies on. With gravity off the
     * ship stays at y 64.
     */
    private static PlayableShipEntity kongou(ServerPlayer owner, int x) {
        PlayableShipEntity ship = ModEntities.KONGOU.get().create(TestHost.level(), EntitySpawnReason.EVENT);
        OriginalsData.get(TestHost.SERVER).remove(ship.getShipClass());
        if (owner != null) ship.setOwnerUUID(owner.getUUID());
        ship.setNoGravity(true);
        ship.setPos(x, 64, 4);
        TestHost.level().addFreshEntity(ship);
        return ship;
    }

    @Test
    void theOwnerCarriesADownedOriginalAndACapsuleHealsIt() {
        ServerPlayer owner = Story.player("Medic", 7120, false);
        ServerPlayer other = Story.player("Passerby", 7120, false);
        PlayableShipEntity ship = kongou(owner, 7120);
        // The blow is far above the ship's maximum health, yet the assertion below requires an
        // owned original to be downed rather than dead.
        ship.hurt(TestHost.level().damageSources().playerAttack(owner), 10_000f);
        assertTrue(ship.isDowned());
        other.interactOn(ship, InteractionHand.MAIN_HAND);
        assertEquals("chat.shincolle:original.downedother", Story.lastKey(other));
        owner.interactOn(ship, InteractionHand.MAIN_HAND);
        assertSame(owner, ship.getVehicle());
        owner.setShiftKeyDown(true);
        // One tick with shift held is enough for the owner to drop the carried ship.
        TestHost.tick(1);
        owner.setShiftKeyDown(false);
        assertFalse(ship.isPassenger());
        TestHost.level().setBlock(ship.blockPosition().below(), ModBlocks.BlockHealingCapsule.defaultBlockState(), 3);
        // The ship is ticked directly 600 times on the capsule block set under it. By then the
        // downed flag must be cleared and health must be full.
        for (int i = 0; i < 600; i++) ship.tick();
        assertFalse(ship.isDowned());
        assertEquals(ship.getMaxHealth(), ship.getHealth());
        assertEquals("chat.shincolle:original.healed", Story.lastKey(owner));
        ship.discard();
        // Clears the claim this test created so other tests find the class free.
        OriginalsData.get(TestHost.SERVER).remove(ship.getShipClass());
    }

    @Test
    void anUnownedOriginalThatSinksReturnsAsACaptainOfItsHall() {
        PlayableShipEntity ship = kongou(null, 7140);
        ship.kill();
        while (!ship.isRemoved()) ship.tick(); // sinking
        assertEquals(Entity.RemovalReason.DISCARDED, ship.getRemovalReason()); // no egg: it left
        // Searches up to 160 blocks from where the ship sank for a hall of the ship's own faction.
        BlockPos hall = OriginalsHelper.hallNear(TestHost.SERVER, ship.blockPosition(), FactionHelper.factionOf(ship), 160);
        List<PlayableShipEntity> back = new java.util.ArrayList<>();
        // Story.await retries the lambda until it is true. addAll returns true only once at least
        // one ship near the hall is of the same type, is a captain and has no owner.
        assertTrue(Story.await(() -> back.addAll(TestHost.level().getEntitiesOfClass(PlayableShipEntity.class, new AABB(hall).inflate(8),
                s -> s.getType() == ship.getType() && s.isCaptain() && s.getOwnerUUID() == null))));
        back.forEach(Entity::discard);
    }
}
