package com.brirera.shincolle.lclient;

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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import org.joml.Vector3f;

/** A frame drawn through the client's renderers: the vertices each render type was given. */
final class Drawn implements MultiBufferSource {
    final Map<RenderType, List<Vector3f>> got = new LinkedHashMap<>();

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

    /** The vertices drawn with a texture whose path ends so, in a type of this name (any name when null). */
    List<Vector3f> with(String type, String texture) {
        List<Vector3f> out = new ArrayList<>();
        got.forEach((t, v) -> {
            if ((type == null || t.toString().equals(type)) && t.texture() != null && t.texture().getPath().endsWith(texture)) out.addAll(v);
        });
        return out;
    }

    /** Whether a buffer was asked for a texture whose path ends so. */
    boolean asked(String texture) {
        return got.keySet().stream().anyMatch(t -> t.texture() != null && t.texture().getPath().endsWith(texture));
    }

    static EntityRenderer<? super Entity> renderer(Entity entity) {
        return Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(entity);
    }

    static Drawn draw(Entity entity) {
        Drawn drawn = new Drawn();
        Minecraft.getInstance().getEntityRenderDispatcher().render(entity, 0, 0, 0, entity.getYRot(), 1.0F, new PoseStack(), drawn, 0xF000F0);
        return drawn;
    }

    /** The x factors of every scale the entity's draw applies. */
    static List<Float> scales(Entity entity) {
        List<Float> scales = new ArrayList<>();
        PoseStack pose = new PoseStack() {
            @Override
            public void scale(float x, float y, float z) {
                scales.add(x);
                super.scale(x, y, z);
            }
        };
        Minecraft.getInstance().getEntityRenderDispatcher().render(entity, 0, 0, 0, 0, 1.0F, pose, new Drawn(), 0xF000F0);
        return scales;
    }

    static <T extends Entity> T spawn(Class<T> cls, double x) {
        TestHost.level();
        return spawn(ModEntity.type(cls), x);
    }

    static <T extends Entity> T spawn(EntityType<T> type, double x) {
        ServerLevel level = TestHost.level();
        T entity = type.create(level);
        entity.moveTo(x, 64, 0, 0, 0);
        entity.setNoGravity(true);
        level.addFreshEntity(entity);
        return entity;
    }
}
