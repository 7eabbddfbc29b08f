package com.brirera.shincolle.client;

import com.brirera.shincolle.TestHost;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Draws through the client's renderers and records which render types were asked for; spawns and the local admiral. */
final class Frames implements MultiBufferSource {
    final List<RenderType> types = new ArrayList<>();

    @Override
    public VertexConsumer getBuffer(RenderType type) {
        types.add(type);
        return new BufferBuilder(type.mode(), type.format());
    }

    /** Whether a render type of this name, or drawing this texture path, was asked for. */
    boolean asked(String name) {
        return types.stream().anyMatch(t -> t.toString().equals(name) || t.texture() != null && t.texture().getPath().endsWith(name));
    }

    /** The client, once the host has started, with no screen left open by an earlier test. */
    static Minecraft mc() {
        TestHost.level();
        Minecraft.getInstance().setScreen(null);
        Minecraft.getInstance().player.stopRiding();
        return Minecraft.getInstance();
    }

    static Frames draw(Entity entity) {
        Frames frames = new Frames();
        Minecraft.getInstance().getEntityRenderDispatcher().render(entity, 0, 0, 0, entity.getYRot(), 1.0F, new PoseStack(), frames, 0xF000F0);
        return frames;
    }

    static Frames draw(BlockEntity blockEntity) {
        Frames frames = new Frames();
        Minecraft.getInstance().getBlockEntityRenderDispatcher().render(blockEntity, 1.0F, new PoseStack(), frames);
        return frames;
    }

    static <T extends Entity> T spawn(EntityType<T> type, double x, double z) {
        T entity = type.create(TestHost.level());
        entity.moveTo(x, 64, z, 0, 0);
        entity.setNoGravity(true);
        TestHost.level().addFreshEntity(entity);
        return entity;
    }

    /**
     * The server player of the local client, on a stone block at (x, 64, z). Other tests may leave it without a floor,
     * and a player falling out of the stand-in's world is discarded: it is put back first.
     */
    static ServerPlayer admiral(double x, double z) {
        TestHost.level().setBlockAndUpdate(BlockPos.containing(x, 63, z), Blocks.STONE.defaultBlockState());
        ServerPlayer player = TestHost.SERVER.getPlayerList().getPlayer(mc().player.getUUID());
        if (player.isRemoved()) {
            player.unsetRemoved();
            TestHost.level().addFreshEntity(player);
        }
        player.setHealth(player.getMaxHealth());
        player.stopRiding();
        player.closeContainer();
        player.moveTo(x, 64, z, 0, 0);
        Minecraft.getInstance().player.moveTo(x, 64, z, 0, 0);
        return player;
    }
}
