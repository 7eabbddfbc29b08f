/*
 * Checks hostile abyssal ships near x 2600: how their target goal picks a player, how an attack on
 * one draws the others onto the attacker, and how a higher scale level raises their stats and
 * gives them a boss bar. Goals are built and called directly, so targets are settled without
 * waiting for ticks.
 */
package com.brirera.shincolle.ship;

import static org.junit.jupiter.api.Assertions.*;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.entity.InazumaMobEntity;
import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.entity.KongouMobEntity;
import com.brirera.shincolle.entity.goal.HostileShipTargetGoal;
import com.brirera.shincolle.entity.projectile.LightShellEntity;
import com.brirera.shincolle.init.ModEntities;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Abyssal ships hunt, call for help and scale up (x 2600). */
class HostileTest {
    private static final double X = 2600;

    @AfterEach
    void clear() { ArmedShips.clear(X); }

    /**
     * Fetches a host player by name and floats it dx blocks from X at y 64.
     */
    private static ServerPlayer playerAt(String name, double dx) {
        ServerPlayer player = TestHost.player(name);
        player.setNoGravity(true); // the stand-in world has no ground to stand on
        player.teleportTo(X + dx, 64, 0);
        return player;
    }

    @Test
    void hostileShipsTargetPlayersAndRallyOnAnAttacker() {
        InazumaMobEntity first = ArmedShips.spawn(ModEntities.INAZUMA_MOB.get(), X, 64, 0);
        InazumaMobEntity second = ArmedShips.spawn(ModEntities.INAZUMA_MOB.get(), X + 20, 64, 0);
        ServerPlayer player = playerAt("shipbPrey", 5);
        // Built by hand so that canUse and start can be called directly in this order.
        HostileShipTargetGoal goal = new HostileShipTargetGoal(first);
        assertTrue(goal.canUse());
        // start gives the mob the player 5 blocks away as its target.
        goal.start();
        assertSame(player, first.getTarget());
        assertFalse(goal.canUse(), "a held target is not replaced");
        // An owned ship attacking one hostile ship draws the others.
        InazumaEntity ship = ArmedShips.owned(ModEntities.INAZUMA.get(), player, X + 25, 0);
        // Shot (a shell is never dodged here) for a light hit.
        first.hurt(ship.damageSources().arrow(new LightShellEntity(TestHost.level(), ship), ship), 0.1F);
        // The second ship, 20 blocks from the first, now targets the owned ship that fired the
        // shot.
        assertSame(ship, second.getTarget());
    }

    @Test
    void scaleTiersRaiseStatsAndBossBarsWithEndlessSupplies() {
        KongouMobEntity mob = ArmedShips.spawn(ModEntities.KONGOU_MOB.get(), X, 64, 0);
        mob.setNoGravity(true);
        // Twenty ticks let the mob settle its stats at the default scale before the baseline is
        // read.
        TestHost.tick(20);
        float small = mob.getMaxHealth();
        assertNull(mob.bossEvent());
        // Ammo is emptied so that the check after the ticks shows the supplies were refilled.
        mob.setScaleLevel(3);
        mob.setAmmo(0);
        TestHost.tick(20);
        assertTrue(mob.getMaxHealth() > small);
        assertNotNull(mob.bossEvent());
        assertTrue(mob.getAmmo() > 0);
        // Asked as if 1000 blocks from the nearest player, an owned ship still refuses to despawn.
        assertFalse(ArmedShips.owned(ModEntities.INAZUMA.get(), TestHost.player("shipbKeeper"), X + 5, 0)
                .removeWhenFarAway(1000), "owned ships never despawn");
    }
}
