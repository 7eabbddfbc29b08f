// Stand-in for the game API: variable-length ints on a byte buffer.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public final class VarInt {
    private VarInt() {}

    public static ByteBuf write(ByteBuf buf, int v) {
        while ((v & -128) != 0) {
            buf.writeByte(v & 127 | 128);
            v >>>= 7;
        }
        return buf.writeByte(v);
    }

    public static int read(ByteBuf buf) {
        int v = 0, shift = 0;
        byte b;
        do {
            b = buf.readByte();
            v |= (b & 127) << shift;
            shift += 7;
            if (shift > 35) throw new RuntimeException("VarInt too big");
        } while ((b & 128) != 0);
        return v;
    }

    public static ByteBuf writeLong(ByteBuf buf, long v) {
        while ((v & -128L) != 0) {
            buf.writeByte((int) (v & 127) | 128);
            v >>>= 7;
        }
        return buf.writeByte((int) v);
    }

    public static long readLong(ByteBuf buf) {
        long v = 0;
        int shift = 0;
        byte b;
        do {
            b = buf.readByte();
            v |= (long) (b & 127) << shift;
            shift += 7;
            if (shift > 70) throw new RuntimeException("VarLong too big");
        } while ((b & 128) != 0);
        return v;
    }
}
