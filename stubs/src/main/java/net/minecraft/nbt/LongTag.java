// Stand-in for the game API: a long tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class LongTag extends NumericTag implements com.brirera.shincolle.compat.inject.LongTagExt {
    private final long data;

    private LongTag(long data) { this.data = data; }

    /**
     * Always a new tag here; the game caches small values.
     */
    public static LongTag valueOf(long data) { return new LongTag(data); }

    @Override public byte getId() { return TAG_LONG; }

    @Override public Number getAsNumber() { return data; }

    @Override public void write(DataOutput out) throws IOException { out.writeLong(data); }
}
