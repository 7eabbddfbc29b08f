/*
 * Checks that a spawn egg hatches its registered ship type with that type's own stats and that the
 * ship has a registered hostile twin. The Hibiki egg is used on the top face of the block at y 63,
 * and the hatched ship is looked up within 3 blocks of that block. The expected health of 40.38
 * comes from 40 plus 0.38 for level 1.
 */
package com.brirera.shincolle.ship;

import static org.junit.jupiter.api.Assertions.*;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.entity.HibikiEntity;
import com.brirera.shincolle.init.ModEntities;
import com.brirera.shincolle.init.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Ship types, hostile twins and per-ship stats, reached by spawn eggs. */
class ShipRegistryTest {
    @Test
    void spawnEggHatchesRegisteredShipWithItsOwnStats() {
        ServerPlayer player = Ships.playerAt("EggUser", 1000, 2);
        Ships.spawn(ModEntities.INAZUMA, 1000, 0).discard();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.HIBIKI_SPAWN_EGG.get()));
        BlockPos floor = new BlockPos(1000, 63, 0);
        ModItems.HIBIKI_SPAWN_EGG.get().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false)));
        HibikiEntity hibiki = TestHost.level().getEntitiesOfClass(HibikiEntity.class, new AABB(floor).inflate(3)).get(0);
        // Hibiki's legacy table: 40 health plus 0.38 a level, at level 1.
        assertEquals(40.38F, hibiki.getMaxHealth(), 1e-4);
        // Using the egg consumes it, leaving the main hand empty.
        assertTrue(player.getItemInHand(InteractionHand.MAIN_HAND).isEmpty());
        // The hostile twin is registered as hibiki_mob in the shincolle namespace, and a fresh
        // instance of it counts as an Enemy.
        assertTrue(BuiltInRegistries.ENTITY_TYPE.containsKey(ResourceLocation.fromNamespaceAndPath("shincolle", "hibiki_mob")));
        assertInstanceOf(Enemy.class, ModEntities.HIBIKI_MOB.get().create(TestHost.level()));
        hibiki.discard();
    }
}
