package com.brirera.shincolle.client;

import com.brirera.shincolle.TestHost;
import com.brirera.shincolle.init.ModEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import org.joml.Vector3f;

/**
 * Draws through the client's renderers (also for the legacy client's tests) and records the vertices each render type was
 * given; spawns and the local admiral.
 */
public final class Frames implements MultiBufferSource {
    public final Map<RenderType, List<Vector3f>> got = new LinkedHashMap<>();

    @Override
    public String toString() { return got.keySet() + " " + got.values().stream().map(List::size).toList(); }

    @Override
    public VertexConsumer getBuffer(RenderType type) {
        List<Vector3f> vertices = got.computeIfAbsent(type, t -> new ArrayList<>());
        return new VertexConsumer() {
            public VertexConsumer addVertex(float x, float y, float z) { vertices.add(new Vector3f(x, y, z)); return this; }
            public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
            public VertexConsumer setUv(float u, float v) { return this; }
            public VertexConsumer setUv1(int u, int v) { return this; }
            public VertexConsumer setUv2(int u, int v) { return this; }
            public VertexConsumer setNormal(float x, float y, float z) { return this; }
        };
    }

    /** Whether a render type of this name, or drawing this texture path, was asked for. */
    public boolean asked(String name) {
        return got.keySet().stream().anyMatch(t -> t.toString().equals(name) || t.texture() != null && t.texture().getPath().endsWith(name));
    }

    /** The vertices drawn with a texture whose path ends so, in a type of this name (any name when null). */
    public List<Vector3f> with(String type, String texture) {
        List<Vector3f> out = new ArrayList<>();
        got.forEach((t, v) -> {
            if ((type == null || t.toString().equals(type)) && t.texture() != null && t.texture().getPath().endsWith(texture)) out.addAll(v);
        });
        return out;
    }

    /** The client, once the host has started, with no screen left open by an earlier test. */
    public static Minecraft mc() {
        TestHost.level();
        Minecraft.getInstance().setScreen(null);
        Minecraft.getInstance().player.stopRiding();
        return Minecraft.getInstance();
    }

    public static EntityRenderer<? super Entity> renderer(Entity entity) {
        return Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(entity);
    }

    public static Frames draw(Entity entity) {
        Frames frames = new Frames();
        Minecraft.getInstance().getEntityRenderDispatcher().render(entity, 0, 0, 0, entity.getYRot(), 1.0F, new PoseStack(), frames, 0xF000F0);
        return frames;
    }

    static Frames draw(BlockEntity blockEntity) {
        Frames frames = new Frames();
        Minecraft.getInstance().getBlockEntityRenderDispatcher().render(blockEntity, 1.0F, new PoseStack(), frames);
        return frames;
    }

    /** The x factors of every scale the entity's draw applies. */
    public static List<Float> scales(Entity entity) {
        List<Float> scales = new ArrayList<>();
        PoseStack pose = new PoseStack() {
            @Override
            public void scale(float x, float y, float z) {
                scales.add(x);
                super.scale(x, y, z);
            }
        };
        Minecraft.getInstance().getEntityRenderDispatcher().render(entity, 0, 0, 0, 0, 1.0F, pose, new Frames(), 0xF000F0);
        return scales;
    }

    /** Spawns a legacy entity by its class (registered at the start) at (x, 64, 0). */
    public static <T extends Entity> T spawn(Class<T> cls, double x) {
        TestHost.level();
        return spawn(ModEntity.type(cls), x, 0);
    }

    public static <T extends Entity> T spawn(EntityType<T> type, double x, double z) {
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
