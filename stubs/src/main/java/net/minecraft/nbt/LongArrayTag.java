// Stand-in for the game API: an array-of-long tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class LongArrayTag extends CollectionTag<LongTag> {
    private long[] data;

    public LongArrayTag(long[] data) { this.data = data; }

    public long[] getAsArray() { return data; }

    @Override public byte getId() { return TAG_LONG_ARRAY; }

    @Override public byte getElementType() { return TAG_LONG; }

    @Override public Tag copy() { return new LongArrayTag(data.clone()); }

    @Override public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (long v : data) out.writeLong(v);
    }

    @Override public LongTag get(int i) { return LongTag.valueOf(data[i]); }

    @Override public LongTag set(int i, LongTag tag) {
        LongTag old = get(i);
        data[i] = tag.getAsNumber().longValue();
        return old;
    }

    @Override public void add(int i, LongTag tag) {
        long[] n = Arrays.copyOf(data, data.length + 1);
        System.arraycopy(data, i, n, i + 1, data.length - i);
        n[i] = tag.getAsNumber().longValue();
        data = n;
    }

    @Override public LongTag remove(int i) {
        LongTag old = get(i);
        long[] n = new long[data.length - 1];
        System.arraycopy(data, 0, n, 0, i);
        System.arraycopy(data, i + 1, n, i, data.length - i - 1);
        data = n;
        return old;
    }

    @Override public int size() { return data.length; }

    @Override public boolean equals(Object o) { return o instanceof LongArrayTag t && Arrays.equals(t.data, data); }

    @Override public int hashCode() { return Arrays.hashCode(data); }

    /**
     * Prints as a plain Java array such as [1, 2], while the game's SNBT text reads [L;1L,2L].
     */
    @Override public String toString() { return Arrays.toString(data); }
}
