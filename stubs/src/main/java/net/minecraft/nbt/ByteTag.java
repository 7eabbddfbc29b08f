// Stand-in for the game API: a byte tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ByteTag extends NumericTag {
    private final byte data;

    private ByteTag(byte data) { this.data = data; }

    /**
     * A new tag per call; the game caches all 256 values.
     */
    public static ByteTag valueOf(byte data) { return new ByteTag(data); }

    @Override public byte getId() { return TAG_BYTE; }

    @Override public Number getAsNumber() { return data; }

    @Override public void write(DataOutput out) throws IOException { out.writeByte(data); }

    public static final ByteTag ZERO = valueOf((byte) 0);
    public static final ByteTag ONE = valueOf((byte) 1);

    public static ByteTag valueOf(boolean b) { return b ? ONE : ZERO; }
}
