/*
 * Draws one particle that follows a BlackHoleEntity and renders a swirl of camera-facing streaks
 * drawn in toward its centre. spawn adds it only when the host is in the client's current level.
 * beams is a ring buffer sized by the particle setting. tick writes new streaks at cursor while
 * shrinking every existing one toward the centre. render turns each non-zero entry into a textured
 * quad, setting its own render state and drawing its own buffer, because the render type is
 * CUSTOM.
 */
package com.brirera.shincolle.client.particle;

import com.brirera.shincolle.entity.BlackHoleEntity;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class BlackHoleBeamParticle extends Particle {

    private static final ResourceLocation TEXTURE =
        ResourceLocation.fromNamespaceAndPath("shincolle", "textures/particle/black_hole_gradient.png");

    private final BlackHoleEntity host;
    /**
     * Each row holds a 2D offset in [0] and [1], RGB in [2]–[4] and alpha in [5]; all-zero rows
     * are unused slots and render skips them.
     */
    private final float[][] beams;
    private final float scale;
    private final int lifetime;
    private int cursor;
    /**
     * Alpha given to newly written streaks; it starts at 0.8 and decays once the particle passes
     * half its life.
     */
    private float nextAlpha = 0.8F;

    private BlackHoleBeamParticle(ClientLevel level, BlackHoleEntity host) {
        super(level, host.getX(), host.getY(), host.getZ());
        this.host = host;
        this.lifetime = host.lifetime();
        this.scale = (float) host.range() * 2.0F;
        int setting = Mth.clamp(Minecraft.getInstance().options.particles().get().getId(), 0, 2);
        // Particle setting 0, 1 or 2 gives 75, 50 or 25 slots, and tick writes 9, 6 or 3 streaks
        // per tick, so every setting keeps about the last eight ticks of streaks.
        this.beams = new float[(3 - setting) * 25][6];
        this.hasPhysics = false;
        setBoundingBox(new AABB(x, y, z, x, y, z).inflate(Math.max(4.0D, host.range() * 2.0D)));
    }

    public static void spawn(BlackHoleEntity host) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == host.level()) client.particleEngine.add(new BlackHoleBeamParticle(client.level, host));
    }

    @Override
    public void tick() {
        xo = x; yo = y; zo = z;
        // The particle also ends as soon as the host is removed, even mid-life.
        if (age++ > lifetime || host.isRemoved()) {
            remove();
            return;
        }
        // Follows the host each tick, while xo/yo/zo keep the previous position for render's
        // interpolation.
        setPos(host.getX(), host.getY(), host.getZ());
        // New streaks come only during the first 95% of lifetime. Past half, each tick's streaks
        // start 20% dimmer than the last, so ten ticks into that phase they start at about 0.086.
        if (age <= lifetime * 0.95F) {
            if (age > lifetime * 0.5F) nextAlpha *= 0.8F;
            int setting = Mth.clamp(Minecraft.getInstance().options.particles().get().getId(), 0, 2);
            for (int i = 0; i < (3 - setting) * 3; i++) {
                // x and y in [0.5, 1), turned by a random angle, give a start offset 0.71 to 1.41
                // from the centre in any direction. The colour has small red and blue parts and no
                // green.
                float x = 0.5F * (random.nextFloat() + 1.0F);
                float y = 0.5F * (random.nextFloat() + 1.0F);
                float angle = random.nextFloat() * 360.0F * Mth.DEG_TO_RAD;
                float cos = Mth.cos(angle);
                float sin = Mth.sin(angle);
                beams[cursor] = new float[]{x * cos + y * sin, y * cos - x * sin, random.nextFloat() * 0.1F,
                    0.0F, random.nextFloat() * 0.2F, nextAlpha};
                cursor = (cursor + 1) % beams.length;
            }
        }
        // Every entry shrinks 20% per tick toward the centre, so a unit offset is about 0.107
        // after ten ticks. clamp keeps it from reaching exactly zero, which render would treat as
        // an empty slot.
        for (float[] beam : beams) {
            beam[0] = clamp(beam[0] * 0.8F);
            beam[1] = clamp(beam[1] * 0.8F);
        }
    }

    /**
     * Pushes non-zero magnitudes below 0.001 out to ±0.001, keeping the sign; zero stays zero.
     */
    private static float clamp(float value) {
        if (value > 0.0F && value < 0.001F) return 0.001F;
        if (value < 0.0F && value > -0.001F) return -0.001F;
        return value;
    }

    @Override
    public ParticleRenderType getRenderType() {
        // CUSTOM leaves all drawing to render, which sets up and draws its own buffer, so the
        // consumer passed to render goes unused.
        return ParticleRenderType.CUSTOM;
    }

    @Override
    public void render(VertexConsumer ignored, Camera camera, float partialTicks) {
        Vec3 offset = new Vec3(Mth.lerp(partialTicks, xo, x), Mth.lerp(partialTicks, yo, y),
            Mth.lerp(partialTicks, zo, z)).subtract(camera.getPosition());
        RenderSystem.depthMask(true);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, TEXTURE);
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        for (float[] beam : beams) {
            float x = beam[0];
            float y = beam[1];
            if (x == 0.0F && y == 0.0F) continue;
            // The depth jitter is re-rolled for each streak on every frame.
            float z = random.nextFloat() * 0.1F;
            // Each quad runs from the streak's offset (x, y) out to scale times it, widened
            // sideways by 2·(−y, x), with u going from 0 at the inner end to 1 at the outer. For
            // example, offset (1, 0) with scale 8 gives corners (8, 2), (8, 0), (1, 0), (1, 2)
            // before vertex scales them.
            vertex(buffer, camera, offset, scale * x - y * 2.0F, scale * y + x * 2.0F, z, 1.0F, 1.0F, beam);
            vertex(buffer, camera, offset, scale * x, scale * y, z, 1.0F, 0.0F, beam);
            vertex(buffer, camera, offset, x, y, z, 0.0F, 0.0F, beam);
            vertex(buffer, camera, offset, x - y * 2.0F, y + x * 2.0F, z, 0.0F, 1.0F, beam);
        }
        MeshData mesh = buffer.build();
        // build returns null when no vertex was added, as when every slot is still empty.
        if (mesh != null) BufferUploader.drawWithShader(mesh);
        RenderSystem.disableBlend();
    }

    private static void vertex(VertexConsumer buffer, Camera camera, Vec3 offset, float x, float y, float z,
                               float u, float v, float[] beam) {
        // Negates x and y, scales all three by 0.25 and turns the result by the camera rotation,
        // so the streaks lie in a plane facing the viewer.
        Vector3f pos = new Vector3f(-x * 0.25F, -y * 0.25F, z * 0.25F).rotate(camera.rotation());
        buffer.addVertex((float) (offset.x + pos.x), (float) (offset.y + pos.y), (float) (offset.z + pos.z))
            .setUv(u, v)
            .setColor(beam[2], beam[3], beam[4], beam[5]);
    }
}
