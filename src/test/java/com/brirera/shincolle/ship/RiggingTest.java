/*
 * Checks a battleship hime's rigging near x 2400: who may board it, who steers it, and how a rider
 * on the client fires its guns with skill messages. The hime helper ticks the level until the
 * rigging has been summoned, then holds the hime in place so the distance checks have a fixed
 * origin.
 */
package com.brirera.shincolle.ship;

import static org.junit.jupiter.api.Assertions.*;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.entity.BattleshipHimeEntity;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.network.RidingSkillMessage;
import com.brirera.shincolle.network.ShinColleNetwork;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Hime rigging, boarded and fired from (x 2400). */
class RiggingTest {
    private static final double X = 2400;

    @AfterEach
    void clear() { ArmedShips.clear(X); }

    /**
     * Spawns an owned hime at X with no gravity and ticks to its next rigging pulse. Then it
     * orders her to wait and moves her back to X in case the wait for the pulse shifted her.
     */
    private static BattleshipHimeEntity hime(ServerPlayer owner) {
        BattleshipHimeEntity hime = ArmedShips.owned(ModEntities.BATTLESHIP_HIME.get(), owner, X, 0);
        hime.setNoGravity(true);
        // Ticks to the next multiple of 128 of the hime's tick count. For example, at tick count
        // 300 it runs 128 - 44 = 84 ticks and reaches 384; at a count that is already a multiple
        // of 128 it runs a full 128 ticks.
        TestHost.tick(128 - hime.tickCount % 128);
        assertTrue(hime.seatedOnHimeMount(), "rigging summoned on the 128-tick pulse");
        hime.setOrderedToWait(true);
        hime.moveTo(X, 64, 0);
        return hime;
    }

    @Test
    void ownerBoardsAndSteersOthersOnlySit() {
        ServerPlayer owner = TestHost.player("shipbHimeOwner"), guest = TestHost.player("shipbGuest");
        BattleshipHimeEntity hime = hime(owner);
        owner.teleportTo(X + 10, 64, 0);
        hime.interactRigging(owner, InteractionHand.MAIN_HAND);
        // At 10 blocks the owner is too far to board.
        assertFalse(owner.isPassenger(), "too far to board");
        guest.teleportTo(X + 1, 64, 0);
        assertEquals(InteractionResult.SUCCESS, hime.interactRigging(guest, InteractionHand.MAIN_HAND));
        // A guest may sit on the rigging but does not steer it.
        assertNull(hime.getControllingPassenger());
        owner.teleportTo(X + 2, 64, 0);
        assertEquals(InteractionResult.SUCCESS, hime.interactRigging(owner, InteractionHand.MAIN_HAND));
        assertSame(owner, hime.getControllingPassenger());
        hime.dismissRigging();
        // Dismissing the rigging puts off every rider.
        assertFalse(owner.isPassenger() || guest.isPassenger());
    }

    @Test
    void riderFiresTheGunsByKeyFromTheClient() {
        // The skill messages are sent from the client, so the rider must be the client's own
        // player.
        ServerPlayer rider = ArmedShips.clientPlayer(X);
        try {
            BattleshipHimeEntity hime = hime(rider);
            rider.teleportTo(X + 1, 64, 0);
            assertEquals(InteractionResult.SUCCESS, hime.interactRigging(rider, InteractionHand.MAIN_HAND));
            // The zombie floats 8 blocks along +x at the rider's eye height less one, and a yaw of
            // -90 with level pitch faces the rider toward +x, right at it.
            Zombie zombie = ArmedShips.spawn(EntityType.ZOMBIE, X + 8, rider.getEyeY() - 1, rider.getZ());
            zombie.setNoGravity(true);
            rider.setYRot(-90);
            rider.setXRot(0);
            int ammo = hime.getAmmo();
            ShinColleNetwork.sendToServer(new RidingSkillMessage(2, false));
            // Skill slot 2 does not belong to a battleship, so no ammo is spent.
            assertEquals(ammo, hime.getAmmo(), "skill 2 is not a battleship's");
            ShinColleNetwork.sendToServer(new RidingSkillMessage(0, false));
            assertTrue(hime.getAmmo() < ammo);
            ammo = hime.getAmmo();
            ShinColleNetwork.sendToServer(new RidingSkillMessage(0, false));
            // A second shot in the same instant is blocked by the cooldown.
            assertEquals(ammo, hime.getAmmo(), "cooling down");
        } finally {
            // Runs even when an assertion fails, so the client's player is always taken off the
            // rigging and sent back to spawn.
            ArmedShips.home(rider);
        }
    }
}
