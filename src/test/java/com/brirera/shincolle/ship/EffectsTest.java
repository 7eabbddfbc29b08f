/*
 * Checks what the joined game client is shown of ship actions by counting the particles in the
 * client's particle engine before and after each call on the server side. Before each test the
 * client's own player is respawned and floated at X, so it is within range; afterwards the
 * entities near X are cleared and the player is sent back to the world spawn. Counts are compared
 * right after each call, with no ticks in between.
 */
package com.brirera.shincolle.ship;

import static org.junit.jupiter.api.Assertions.*;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.entity.BattleshipReEntity;
import com.brirera.shincolle.entity.TenryuuEntity;
import com.brirera.shincolle.entity.combat.CombatFeedback;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.particle.CombatText;
import com.brirera.shincolle.particle.ShipEmotion;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** What the joined client is shown of ship attacks, emotes and combat text (x 2950). */
class EffectsTest {
    private static final double X = 2950;
    private final ServerPlayer owner = ArmedShips.admiral("shipbFleet", X);
    /**
     * Set again before every test, because each test respawns the client's player.
     */
    private ServerPlayer viewer;

    @BeforeEach
    void joinViewer() { viewer = ArmedShips.clientPlayer(X); }

    @AfterEach
    void clear() {
        ArmedShips.clear(X);
        // Sends the client's player home after the entities are cleared, so later tests find it at
        // the spawn point.
        ArmedShips.home(viewer);
    }

    /**
     * The engine reports its count as a string, which is parsed here.
     */
    private static int particles() { return Integer.parseInt(Minecraft.getInstance().particleEngine.countParticles()); }

    private Zombie zombie() {
        // The zombie floats 6 blocks from the ship, so both attacks below have a target in reach.
        Zombie zombie = ArmedShips.spawn(EntityType.ZOMBIE, X + 6, 64, 0);
        zombie.setNoGravity(true);
        return zombie;
    }

    @Test
    void laserAndSwordSweepReachTheClient() {
        BattleshipReEntity re = ArmedShips.owned(ModEntities.BATTLESHIP_RE.get(), owner, X, 0);
        int before = particles();
        assertTrue(re.fireLightAttack(zombie()));
        // Re's light attack is shown to the client as a laser beam; Tenryuu's below is shown as a
        // sword sweep.
        assertTrue(particles() > before, "laser beam shown");
        TenryuuEntity tenryuu = ArmedShips.owned(ModEntities.TENRYUU.get(), owner, X, 2);
        before = particles();
        assertTrue(tenryuu.fireLightAttack(zombie()));
        assertTrue(particles() > before, "sword sweep shown");
    }

    @Test
    void emotesAndCombatTextShowOnlyToPlayersInRange() {
        BattleshipReEntity ship = ArmedShips.owned(ModEntities.BATTLESHIP_RE.get(), owner, X, 0);
        int before = particles();
        ship.showEmote(ShipEmotion.NOD);
        // Each emote and each combat text adds exactly one particle for a viewer in range.
        assertEquals(before + 1, particles());
        CombatFeedback.spawn(ship, CombatText.MISS);
        assertEquals(before + 2, particles());
        // Moving the viewer 600 blocks off in z puts it out of range, so the next two calls add
        // nothing.
        viewer.teleportTo(X, 64, 600);
        ship.showEmote(ShipEmotion.NOD);
        CombatFeedback.spawn(ship, CombatText.MISS);
        assertEquals(before + 2, particles());
    }
}
