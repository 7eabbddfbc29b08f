/*
 * Draws a translucent steam puff that starts from the given velocity, capped at 0.3 blocks per
 * tick, and slows every tick. It steps through sprite frames 0–7 over its 50-tick life. It is
 * drawn at full brightness with depth writes off. Provider passes the sprite set it was built with
 * to each new particle.
 */
package com.brirera.shincolle.client.particle;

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
import net.minecraft.core.particles.SimpleParticleType;

public final class CoreSteamParticle extends TextureSheetParticle {

    /**
     * Reuses the vanilla translucent sheet setup, then turns depth writes off so overlapping puffs
     * do not hide each other.
     */
    private static final ParticleRenderType TYPE = new ParticleRenderType() {
        @Override
        public BufferBuilder begin(Tesselator tess, TextureManager manager) {
            BufferBuilder buffer = PARTICLE_SHEET_TRANSLUCENT.begin(tess, manager);
            RenderSystem.depthMask(false);
            return buffer;
        }
    };

    private final SpriteSet sprites;
    private final float initialSize;

    private CoreSteamParticle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz, SpriteSet sprites) {
        super(level, x, y, z);
        this.sprites = sprites;
        xd = dx;
        yd = dy;
        zd = dz;
        // Scaling by 0.3/speed keeps the direction: velocity (0.6, 0, 0.8) has speed 1.0 and
        // becomes (0.18, 0, 0.24).
        double speed = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (speed > 0.3D) {
            xd *= 0.3D / speed;
            yd *= 0.3D / speed;
            zd *= 0.3D / speed;
        }
        // Three quarters of the size chosen by the superclass; getQuadSize grows toward this
        // value.
        initialSize = quadSize * 0.75F;
        lifetime = 50;
        alpha = 0.5F;
        rCol = gCol = bCol = 1.0F;
        setSprite(sprites.get(0, 7));
    }

    @Override
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        if (age++ > lifetime) {
            remove();
            return;
        }
        // The frame index age·8/lifetime is clamped to 0–7: age 10 gives 1, age 44 gives 7, and
        // age 50 would give 8, clamped to 7.
        setSprite(sprites.get(Math.max(0, Math.min(7, age * 8 / lifetime)), 7));
        // 4% drag per tick on every axis, plus 30% more on the horizontal axes while touching the
        // ground.
        xd *= 0.96D;
        yd *= 0.96D;
        zd *= 0.96D;
        if (onGround) {
            xd *= 0.7D;
            zd *= 0.7D;
        }
        move(xd, yd, zd);
    }

    @Override
    public float getQuadSize(float partialTicks) {
        // The size ramps from 0 to full as (age + partialTicks)/50·32 reaches 1, which happens at
        // about age 1.56, so the puff reaches full size within two ticks.
        return initialSize * Math.max(0.0F, Math.min(1.0F, (age + partialTicks) / lifetime * 32.0F));
    }

    @Override
    protected int getLightColor(float partialTick) {
        // Packed light 240 is full block light, so the puff looks equally bright anywhere.
        return 240;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return TYPE;
    }

    @Override
    public void render(VertexConsumer consumer, Camera camera, float partialTicks) {
        // Frames rendered while age is 1 draw nothing; every other age renders normally.
        if (age != 1) super.render(consumer, camera, partialTicks);
    }

    public static final class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z, double dx, double dy, double dz) {
            return new CoreSteamParticle(level, x, y, z, dx, dy, dz, sprites);
        }
    }
}
