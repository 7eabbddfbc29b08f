/*
 * A contrail puff whose tint comes from the launch speed and whose sprite frame and size follow
 * its age through the MissileTrail helpers. Drag slows it each tick. move records whether the last
 * step was blocked, and the next tick then damps horizontal speed further. The Provider builds
 * puffs from the options' launch speed.
 */
package com.brirera.shincolle.client.particle;

import com.brirera.shincolle.particle.MissileTrail;
import com.brirera.shincolle.particle.MissileTrailParticleOptions;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.texture.TextureManager;

/**
 * Missile contrail puff, tinted by launch speed and drawn translucent without depth writes.
 */
public final class MissileTrailParticle extends TextureSheetParticle {
    private static final ParticleRenderType TYPE = new ParticleRenderType() {
        @Override public BufferBuilder begin(Tesselator tess, TextureManager textures) {
            BufferBuilder buffer = PARTICLE_SHEET_TRANSLUCENT.begin(tess, textures);
            // Depth writes are turned off so overlapping puffs don't mask one another; the call
            // comes after the translucent sheet's setup, so this is the state left for the batch.
            RenderSystem.depthMask(false);
            return buffer;
        }
    };

    private final SpriteSet sprites;
    private final float scale;
    /**
     * Set by move and read on the following tick.
     */
    private boolean collided;

    private MissileTrailParticle(ClientLevel level, double x, double y, double z,
            double dx, double dy, double dz, float launchSpeed, SpriteSet sprites) {
        super(level, x, y, z);
        this.sprites = sprites;
        MissileTrail.Colour colour = MissileTrail.colour(launchSpeed);
        rCol = colour.red();
        gCol = colour.green();
        bCol = colour.blue();
        alpha = 0.75f;
        xd = dx;
        yd = dy;
        zd = dz;
        lifetime = 40;
        scale = quadSize * 1.5f;
        setSprite(sprites.get(7, 7));
    }

    @Override
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        // Age is checked and incremented before any motion, so with a lifetime of 40 the last
        // moving tick has age 41.
        if (age++ > lifetime) {
            remove();
            return;
        }
        setSprite(sprites.get(MissileTrail.sprite(age), 7));
        // A drag of 0.96 per tick leaves about two thirds of the speed after 10 ticks (0.96^10 ≈
        // 0.66).
        xd *= 0.96d;
        yd *= 0.96d;
        zd *= 0.96d;
        // After a blocked step, horizontal speed keeps only 0.96 × 0.7 ≈ 0.67 of itself per tick.
        if (collided) {
            xd *= 0.7d;
            zd *= 0.7d;
        }
        move(xd, yd, zd);
    }

    @Override
    public void move(double dx, double dy, double dz) {
        double beforeX = x;
        double beforeY = y;
        double beforeZ = z;
        super.move(dx, dy, dz);
        // A step counts as blocked when any axis moved differently from the request by more than
        // 1e-7, as happens when the base move clips it.
        collided = Math.abs(x - beforeX - dx) > 0.0000001d
                || Math.abs(y - beforeY - dy) > 0.0000001d
                || Math.abs(z - beforeZ - dz) > 0.0000001d;
    }

    @Override
    public float getQuadSize(float partialTicks) {
        return MissileTrail.size(scale, age, partialTicks);
    }

    /**
     * Constant light value, so brightness does not depend on the surroundings.
     */
    @Override
    protected int getLightColor(float partialTicks) { return 240; }

    @Override
    public ParticleRenderType getRenderType() { return TYPE; }

    @Override
    public void render(VertexConsumer buffer, Camera camera, float partialTicks) {
        // Only the frame at age 1 is skipped; ages 0 and 2 onward draw.
        if (age != 1) {
            super.render(buffer, camera, partialTicks);
        }
    }

    public static final class Provider implements ParticleProvider<MissileTrailParticleOptions> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) { this.sprites = sprites; }

        @Override
        public Particle createParticle(MissileTrailParticleOptions options, ClientLevel level,
                double x, double y, double z, double dx, double dy, double dz) {
            return new MissileTrailParticle(level, x, y, z, dx, dy, dz,
                    options.launchSpeed(), sprites);
        }
    }
}
