/*
 * Raises one commander to 60 and leaves another new, placing them 10000 blocks apart along z. It
 * checks that the enemy level read at each spot is higher beside the veteran, and that the
 * strength factor derived from it is higher too.
 */
package com.brirera.shincolle.story;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.utility.EnemyLevel;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Enemies are stronger near a strong commander than near a new one. */
class EnemyLevelTest {
    @Test
    void enemyLevelFollowsTheNearestCommander() {
        ServerPlayer veteran = Story.player("Veteran", 7995, true);
        veteran.setPos(7995, 64, 5000);
        Story.run(veteran, "shipcommander set 60");
        ServerPlayer rookie = Story.player("Rookie", 7995, false);
        rookie.setPos(7995, 64, -5000);
        int strong = EnemyLevel.at(TestHost.level(), 7995, 5000), weak = EnemyLevel.at(TestHost.level(), 7995, -5000);
        // On failure the message prints both levels for comparison.
        assertTrue(strong > weak, strong + " " + weak);
        assertTrue(EnemyLevel.factor(strong) > EnemyLevel.factor(weak));
    }
}
