// Stand-in for the game API: an array-of-byte tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class ByteArrayTag extends CollectionTag<ByteTag> {
    private byte[] data;

    public ByteArrayTag(byte[] data) { this.data = data; }

    @Override public byte getId() { return TAG_BYTE_ARRAY; }

    @Override public byte getElementType() { return TAG_BYTE; }

    @Override public Tag copy() { return new ByteArrayTag(data.clone()); }

    @Override public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        out.write(data);
    }

    @Override public ByteTag get(int i) { return ByteTag.valueOf(data[i]); }

    @Override public ByteTag set(int i, ByteTag tag) {
        ByteTag old = get(i);
        data[i] = tag.getAsNumber().byteValue();
        return old;
    }

    @Override public void add(int i, ByteTag tag) {
        byte[] n = Arrays.copyOf(data, data.length + 1);
        System.arraycopy(data, i, n, i + 1, data.length - i);
        n[i] = tag.getAsNumber().byteValue();
        data = n;
    }

    @Override public ByteTag remove(int i) {
        ByteTag old = get(i);
        byte[] n = new byte[data.length - 1];
        System.arraycopy(data, 0, n, 0, i);
        System.arraycopy(data, i + 1, n, i, data.length - i - 1);
        data = n;
        return old;
    }

    @Override public int size() { return data.length; }

    @Override public boolean equals(Object o) { return o instanceof ByteArrayTag t && Arrays.equals(t.data, data); }

    @Override public int hashCode() { return Arrays.hashCode(data); }

    /**
     * Prints as a plain Java array such as [1, 2], while the game's SNBT text reads [B;1B,2B].
     */
    @Override public String toString() { return Arrays.toString(data); }
}
