/*
 * Carries one legacy attack particle from server to client: a type byte, a position and a
 * velocity. The client handler passes them to ParticleHelper.spawnAttackParticleAt.
 */
package com.brirera.shincolle.network;

import com.brirera.shincolle.compat.net.IMessage;
import com.brirera.shincolle.compat.net.IMessageHandler;
import com.brirera.shincolle.compat.net.MessageContext;
import com.brirera.shincolle.utility.ParticleHelper;

import io.netty.buffer.ByteBuf;

/**
 * Server to client: a legacy attack particle at a position with a motion.
 */
public class S2CSpawnParticle implements IMessage {

    private byte type;
    private double x, y, z, vx, vy, vz;

    public S2CSpawnParticle() {}

    public S2CSpawnParticle(byte type, double x, double y, double z, double vx, double vy, double vz) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.z = z;
        this.vx = vx;
        this.vy = vy;
        this.vz = vz;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        // The 49-byte body is read in the same order toBytes writes it: the type byte, then x, y,
        // z, vx, vy and vz as doubles.
        type = buf.readByte();
        x = buf.readDouble();
        y = buf.readDouble();
        z = buf.readDouble();
        vx = buf.readDouble();
        vy = buf.readDouble();
        vz = buf.readDouble();
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeByte(type);
        for (double d : new double[] {x, y, z, vx, vy, vz}) buf.writeDouble(d);
    }

    public static class Handler implements IMessageHandler<S2CSpawnParticle, IMessage> {
        @Override
        public IMessage onMessage(S2CSpawnParticle m, MessageContext ctx) {
            // Only the spawn call is scheduled, and the helper takes the type after the six
            // coordinates.
            ctx.schedule(() -> ParticleHelper.spawnAttackParticleAt(m.x, m.y, m.z, m.vx, m.vy, m.vz, m.type));
            return null;
        }
    }
}
