/*
 * Spawns and animates one froth quad of a ship's wake that is scattered at random around the spawn
 * point within a box sized by the hull width. The provider passes the particle's vertical-speed
 * argument through as the hull width, so the wake never rises on its own. Each tick the particle
 * slows its drift, moves, and picks its sprite frame from its age through ShipWake.sprite. Its
 * drawn size comes from ShipWake.size, so both frame and size depend on hull width and age.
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

/** A single wake froth quad scattered around a ship hull. */
public final class ShipWakeParticle extends TextureSheetParticle {
    /**
     * Uses the translucent particle sheet but turns depth writes off, so overlapping froth quads
     * blend with each other instead of cutting holes in one another.
     */
    private static final ParticleRenderType TYPE = new ParticleRenderType() {
        @Override
        public BufferBuilder begin(Tesselator tess, TextureManager textures) {
            BufferBuilder builder = ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT.begin(tess, textures);
            RenderSystem.depthMask(false);
            return builder;
        }
    };

    private final SpriteSet sprites;
    private final float hullWidth;

    private ShipWakeParticle(ClientLevel level, double x, double y, double z,
                             double xSpeed, double hullWidth, double zSpeed,
                             SpriteSet sprites) {
        super(level, x, y, z);
        this.sprites = sprites;
        // Clamps hull width to the range 0.01 to 16, so a width of 20 becomes 16 and a width of 0
        // becomes 0.01. This keeps both the scatter box and the quad size above zero.
        this.hullWidth = (float) Math.max(0.01D,
            Math.min(16.0D, hullWidth));
        this.xd = xSpeed;
        this.yd = 0.0D;
        this.zd = zSpeed;
        this.lifetime = 40;
        this.alpha = 1.0F;
        this.rCol = this.gCol = this.bCol = 1.0F;
        // Jitters the spawn point by up to half the hull width on x and z and by 0.075 of it on y.
        // For a width of 4 that is within 2 blocks sideways and 0.3 blocks vertically.
        this.setPos(x + (this.random.nextDouble() - 0.5D) * this.hullWidth,
            y + (this.random.nextDouble() - 0.5D) * this.hullWidth * 0.15D,
            z + (this.random.nextDouble() - 0.5D) * this.hullWidth);
        // Copies the jittered position into the previous position so the first frame does not
        // interpolate from the unjittered spawn point.
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        // Starts on the first sprite of the set, where 7 is the top of the age scale that
        // SpriteSet.get maps onto its frames.
        this.setSprite(sprites.get(0, 7));
    }

    @Override
    public void tick() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        // The post-increment check lets the particle tick through ages 1 to 41 and removes it on
        // the following tick.
        if (this.age++ > this.lifetime) { this.remove(); return; }
        this.setSprite(this.sprites.get(ShipWake.sprite(this.age), 7));
        this.xd *= 0.96D;
        this.yd *= 0.96D;
        this.zd *= 0.96D;
        // Ground contact adds a further horizontal damping of 0.7 on top of the 0.96 drag applied
        // every tick.
        if (this.onGround) { this.xd *= 0.7D; this.zd *= 0.7D; }
        this.move(this.xd, this.yd, this.zd);
    }

    @Override
    public float getQuadSize(float partialTick) {
        return ShipWake.size(this.hullWidth, this.age, partialTick);
    }

    @Override
    protected int getLightColor(float partialTick) { return 0xF0; }

    @Override
    public ParticleRenderType getRenderType() { return TYPE; }

    @Override
    public void render(VertexConsumer buffer, Camera camera, float partialTick) {
        // Nothing is drawn while the age is exactly 1.
        if (this.age == 1) return;
        super.render(buffer, camera, partialTick);
    }

    public static final class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) { this.sprites = sprites; }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                       double x, double y, double z,
                                       double xSpeed, double hullWidth, double zSpeed) {
            return new ShipWakeParticle(level, x, y, z, xSpeed, hullWidth, zSpeed, this.sprites);
        }
    }
}
