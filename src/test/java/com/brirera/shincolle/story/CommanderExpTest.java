/*
 * Checks that commander EXP rises only for hostile kills. A helper spawns a mob beside the player,
 * kills it with damage credited to the player and reads the EXP total from the capability. The
 * test then compares that total before and after a cow kill, and again after a zombie kill.
 */
package com.brirera.shincolle.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.capability.CapaTeitoku;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;

/** A commander earns EXP for the enemies they kill, not for other creatures. */
class CommanderExpTest {
    private static int killAndReadExp(ServerPlayer player, EntityType<? extends LivingEntity> type) {
        LivingEntity mob = type.create(TestHost.level());
        mob.setPos(player.getX() + 2, 64, 0);
        TestHost.level().addFreshEntity(mob);
        // The 1000 damage is far above the health of either mob, so the single hit kills it and
        // the playerAttack source credits the kill to the player.
        mob.hurt(TestHost.level().damageSources().playerAttack(player), 1000);
        mob.discard();
        return CapaTeitoku.getTeitokuCapability(player).getCommanderExp();
    }

    @Test
    void enemyKillsGiveExpAndOtherKillsNone() {
        ServerPlayer player = Story.player("Hunter", 7850, false);
        int before = CapaTeitoku.getTeitokuCapability(player).getCommanderExp();
        int afterCow = killAndReadExp(player, EntityType.COW);
        assertEquals(before, afterCow);
        assertTrue(killAndReadExp(player, EntityType.ZOMBIE) > afterCow);
    }
}
