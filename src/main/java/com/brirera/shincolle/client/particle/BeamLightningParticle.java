/*
 * Surrounds a TatsutaBeamEntity with flickering lightning bolts drawn as untextured coloured
 * ribbons. emit adds four bolts scattered up to one block from the beam's mid-height. The
 * constructor builds each bolt's eight-point shape with rebuild, and tick reshapes it every second
 * tick, changes its colour and fades it near the end. render joins consecutive points into quads
 * under the shared TYPE setup, which takes only position and colour per vertex.
 */
package com.brirera.shincolle.client.particle;

import com.brirera.shincolle.entity.projectile.TatsutaBeamEntity;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

public final class BeamLightningParticle extends Particle {

    private static final ParticleRenderType TYPE = new ParticleRenderType() {
        @Override
        public BufferBuilder begin(Tesselator tess, TextureManager manager) {
            RenderSystem.depthMask(true);
            RenderSystem.setShader(GameRenderer::getPositionColorShader);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            return tess.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        }
    };

    /**
     * Eight points along the bolt, each row holding two positions relative to the particle:
     * columns 0–2 are one edge of the ribbon and 3–5 the other.
     */
    private final double[][] shape = new double[8][6];

    private BeamLightningParticle(ClientLevel level, double x, double y, double z, int lifetime) {
        super(level, x, y, z);
        this.lifetime = lifetime;
        this.hasPhysics = false;
        this.xd = this.yd = this.zd = 0.0D;
        rCol = 1.0F;
        gCol = 0.5F;
        bCol = 0.7F;
        rebuild();
    }

    /**
     * Each coordinate walks randomly, adding a step in [-0.875, 0.875) to the previous point. The
     * second edge takes the same step plus 0.006, so the gap grows by 0.006 per point (0.012 at
     * point 2, 0.036 at point 6). Points 0 and 7 copy the first edge, closing the ribbon at both
     * ends.
     */
    private void rebuild() {
        for (int i = 0; i < 8; i++) {
            for (int c = 0; c < 3; c++) {
                double value = (random.nextFloat() - 0.5D) * 1.75D;
                shape[i][c] = (i == 0 ? 0.0D : shape[i - 1][c]) + value;
                shape[i][c + 3] = i == 0 || i == 7 ? shape[i][c] : shape[i - 1][c + 3] + value + 0.006D;
            }
        }
    }

    @Override
    public void tick() {
        xo = x; yo = y; zo = z;
        // age is compared before it increments, so the tick that starts with age at lifetime + 1
        // removes the particle.
        if (age++ > lifetime) {
            remove();
            return;
        }
        // Re-randomising on even ages makes the bolt jump to a new shape every other tick.
        if (age % 2 == 0) rebuild();
        // Over the last ticks alpha drops 0.15 per tick: 5 ticks left gives 0.95, 0 left gives
        // 0.2, and one tick past lifetime gives 0.05.
        if (lifetime - age < 6) alpha = Math.max(0.0F, (lifetime - age) * 0.15F + 0.2F);
        // Green lands in [0.4, 1.15) and blue sits 0.1 above it, so the colour changes every tick
        // while red stays at 1.
        gCol = 0.4F + random.nextFloat() * 0.75F;
        bCol = 0.1F + gCol;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return TYPE;
    }

    @Override
    public void render(VertexConsumer consumer, Camera camera, float partialTicks) {
        Vec3 offset = new Vec3(x, y, z).subtract(camera.getPosition());
        // Each segment is emitted twice with reversed vertex order, so the ribbon shows from both
        // sides.
        for (int stem = 7; stem > 0; stem--) {
            vertex(consumer, offset, stem, 0);
            vertex(consumer, offset, stem, 3);
            vertex(consumer, offset, stem - 1, 3);
            vertex(consumer, offset, stem - 1, 0);
            vertex(consumer, offset, stem - 1, 0);
            vertex(consumer, offset, stem - 1, 3);
            vertex(consumer, offset, stem, 3);
            vertex(consumer, offset, stem, 0);
        }
    }

    private void vertex(VertexConsumer consumer, Vec3 offset, int stem, int base) {
        consumer.addVertex(
            (float) (offset.x + shape[stem][base]),
            (float) (offset.y + shape[stem][base + 1]),
            (float) (offset.z + shape[stem][base + 2])
        ).setColor(rCol, gCol, bCol, alpha);
    }

    /**
     * BeamParticleEvents calls this on every client tick for each beam, so bolts pile up. Offsets
     * are in [-1, 1) per axis, and lifetime shrinks as the beam ages: tickCount 10 gives 22 ticks,
     * and 31 or older gives 1.
     */
    public static void emit(TatsutaBeamEntity beam, ClientLevel level) {
        for (int i = 0; i < 4; i++) {
            RandomSource random = level.random;
            Minecraft.getInstance().particleEngine.add(new BeamLightningParticle(level,
                    beam.getX() + random.nextFloat() * 2.0F - 1.0D,
                    beam.getY() + beam.getBbHeight() * 0.5D + random.nextFloat() * 2.0F - 1.0D,
                    beam.getZ() + random.nextFloat() * 2.0F - 1.0D,
                    Math.max(1, 32 - beam.tickCount)));
        }
    }
}
