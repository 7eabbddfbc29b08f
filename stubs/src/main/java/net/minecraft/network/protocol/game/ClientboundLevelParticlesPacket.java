// Stand-in for the game API: particles spawned at a position.
package net.minecraft.network.protocol.game;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.Packet;

public record ClientboundLevelParticlesPacket(ParticleOptions particle, boolean overrideLimiter, double x, double y, double z,
                                              float xDist, float yDist, float zDist, float maxSpeed, int count) implements Packet<ClientGamePacketListener> {
    public ParticleOptions getParticle() { return particle; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }
}
