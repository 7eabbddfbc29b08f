// Stand-in for the game API: a sound played at a position.
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public class ClientboundSoundPacket implements Packet<ClientGamePacketListener> {
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSoundPacket> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        // Only registered sounds can be written here, as unwrapKey throws for a direct holder; the
        // game's sound codec can also send an unregistered sound inline.
        ByteBufCodecs.holderRegistry(Registries.SOUND_EVENT).encode(buf, p.sound);
        buf.writeEnum(p.source);
        buf.writeInt(p.x);
        buf.writeInt(p.y);
        buf.writeInt(p.z);
        buf.writeFloat(p.volume);
        buf.writeFloat(p.pitch);
        buf.writeLong(p.seed);
    }, buf -> new ClientboundSoundPacket(ByteBufCodecs.holderRegistry(Registries.SOUND_EVENT).decode(buf), buf.readEnum(SoundSource.class),
        buf.readInt(), buf.readInt(), buf.readInt(), buf.readFloat(), buf.readFloat(), buf.readLong()));
    private final Holder<SoundEvent> sound;
    private final SoundSource source;
    private final int x, y, z;
    private final float volume, pitch;
    private final long seed;

    public ClientboundSoundPacket(Holder<SoundEvent> sound, SoundSource source, double x, double y, double z, float volume, float pitch, long seed) {
        this(sound, source, (int) (x * 8), (int) (y * 8), (int) (z * 8), volume, pitch, seed);
    }

    private ClientboundSoundPacket(Holder<SoundEvent> sound, SoundSource source, int x, int y, int z, float volume, float pitch, long seed) {
        this.sound = sound;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.volume = volume;
        this.pitch = pitch;
        this.seed = seed;
    }

    public Holder<SoundEvent> getSound() { return sound; }

    public double getX() { return x / 8.0F; }

    public double getY() { return y / 8.0F; }

    public double getZ() { return z / 8.0F; }

    public float getVolume() { return volume; }
}
