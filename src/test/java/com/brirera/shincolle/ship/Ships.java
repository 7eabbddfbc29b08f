package com.brirera.shincolle.ship;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.init.ModEntities;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

/** Spawning and reading helpers for the ship tests (each test class keeps its own x range). */
final class Ships {
    private Ships() {}

    /** Fills the box of block positions with the state. */
    static void fill(int x0, int y0, int z0, int x1, int y1, int z1, net.minecraft.world.level.block.state.BlockState state) {
        for (BlockPos pos : BlockPos.betweenClosed(x0, y0, z0, x1, y1, z1)) TestHost.level().setBlockAndUpdate(pos, state);
    }

    /** Spawns the entity on a stone floor at (x, 64, z); the type is read after the start. */
    static <T extends Entity> T spawn(Supplier<EntityType<T>> type, double x, double z) {
        for (int dx = -2; dx <= 2; dx++)
            for (int dz = -2; dz <= 2; dz++)
                TestHost.level().setBlockAndUpdate(BlockPos.containing(x + dx, 63, z + dz), Blocks.STONE.defaultBlockState());
        T entity = type.get().create(TestHost.level());
        entity.moveTo(x, 64, z, 0, 0);
        TestHost.level().addFreshEntity(entity);
        return entity;
    }

    /** An Inazuma of the owner, fuelled, on a stone floor at (x, 64, z). */
    static InazumaEntity owned(ServerPlayer owner, int x, int z) {
        InazumaEntity ship = spawn(ModEntities.INAZUMA, x, z);
        ship.setOwnerUUID(owner.getUUID());
        ship.setGrudge(10_000);
        return ship;
    }

    static ServerPlayer playerAt(String name, double x, double z) {
        ServerPlayer player = TestHost.player(name);
        player.moveTo(x, 64, z, 0, 0);
        return player;
    }

    /** The server player of the local client (the sender of client payloads), moved to (x, 64, z) with an empty hand. */
    static ServerPlayer clientAdmiral(double x, double z) {
        ServerPlayer player = TestHost.SERVER.getPlayerList().getPlayer(net.minecraft.client.Minecraft.getInstance().player.getUUID());
        player.moveTo(x, 64, z, 0, 0);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        return player;
    }

    /** Right-click with the stack in the main hand, as the game does. */
    static void click(ServerPlayer player, Entity target, ItemStack stack) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        player.interactOn(target, InteractionHand.MAIN_HAND);
    }

    /** Runs ticks until the condition holds (checked after each tick); whether it did within max ticks. */
    static boolean tickUntil(int max, java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < max; i++) {
            TestHost.tick(1);
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }

    /** The item entities within 3 blocks of (x, 64, z). */
    static java.util.List<net.minecraft.world.entity.item.ItemEntity> items(double x, double z) {
        return TestHost.level().getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                new net.minecraft.world.phys.AABB(x - 3, 60, z - 3, x + 3, 70, z + 3));
    }

    /** The translation key of the player's last message. */
    static String lastKey(ServerPlayer player) {
        return player.messages.isEmpty() || !(player.messages.get(player.messages.size() - 1).getContents() instanceof TranslatableContents t)
                ? "" : t.getKey();
    }
}
