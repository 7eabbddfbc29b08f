// Stand-in for the game API: coloured dust particle options.
package net.minecraft.core.particles;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import org.joml.Vector3f;

public class DustParticleOptions implements ParticleOptions {
    /**
     * The colour list is read with get(0) to get(2) and no size check, so fewer than three floats
     * throws. The game's vector codec returns an error for any size but three.
     */
    public static final MapCodec<DustParticleOptions> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
        Codec.FLOAT.listOf().fieldOf("color").forGetter((DustParticleOptions o) -> java.util.List.of(o.color.x(), o.color.y(), o.color.z())),
        Codec.FLOAT.fieldOf("scale").forGetter(DustParticleOptions::getScale)
    ).apply(i, (c, s) -> new DustParticleOptions(new Vector3f(c.get(0), c.get(1), c.get(2)), s)));
    public static final StreamCodec<RegistryFriendlyByteBuf, DustParticleOptions> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.VECTOR3F, DustParticleOptions::getColor, ByteBufCodecs.FLOAT, DustParticleOptions::getScale, DustParticleOptions::new);
    public static final Vector3f REDSTONE_PARTICLE_COLOR = new Vector3f(1, 0, 0);
    public static final DustParticleOptions REDSTONE = new DustParticleOptions(REDSTONE_PARTICLE_COLOR, 1);
    private final Vector3f color;
    private final float scale;

    public DustParticleOptions(Vector3f color, float scale) {
        this.color = color;
        this.scale = Math.max(0.01f, Math.min(scale, 4f));
    }

    public DustParticleOptions(int rgb, float scale) { this(new Vector3f((rgb >> 16 & 255) / 255f, (rgb >> 8 & 255) / 255f, (rgb & 255) / 255f), scale); }

    public Vector3f getColor() { return color; }

    public float getScale() { return scale; }

    @Override public ParticleType<DustParticleOptions> getType() { return ParticleTypes.DUST; }
}
