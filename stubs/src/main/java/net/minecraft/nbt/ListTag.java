// Stand-in for the game API: a list of tags of one type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends CollectionTag<Tag> implements com.brirera.shincolle.compat.inject.ListTagExt {
    private final List<Tag> list;
    private byte type;

    public ListTag() { this(new ArrayList<>(), (byte) 0); }

    ListTag(List<Tag> list, byte type) {
        this.list = list;
        this.type = type;
    }

    private boolean accepts(Tag tag) {
        if (tag.getId() == 0) return false;
        if (type == 0) { type = tag.getId(); return true; }
        return type == tag.getId();
    }

    @Override public byte getId() { return TAG_LIST; }

    @Override public byte getElementType() { return type; }

    @Override public ListTag copy() {
        List<Tag> c = new ArrayList<>();
        for (Tag t : list) c.add(t.copy());
        return new ListTag(c, type);
    }

    @Override public void write(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? 0 : type);
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }

    @Override public Tag get(int i) { return list.get(i); }

    @Override public Tag set(int i, Tag tag) {
        if (!accepts(tag)) throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        return list.set(i, tag);
    }

    @Override public void add(int i, Tag tag) {
        if (!accepts(tag)) throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        list.add(i, tag);
    }

    @Override public boolean add(Tag tag) {
        add(list.size(), tag);
        return true;
    }

    @Override public Tag remove(int i) {
        Tag t = list.remove(i);
        if (list.isEmpty()) type = 0;
        return t;
    }

    @Override public int size() { return list.size(); }

    public CompoundTag getCompound(int i) { return i >= 0 && i < size() && get(i) instanceof CompoundTag c ? c : new CompoundTag(); }

    public String getString(int i) {
        if (i < 0 || i >= size()) return "";
        Tag t = get(i);
        return t instanceof StringTag ? t.getAsString() : t.toString();
    }

    public float getFloat(int i) { return i >= 0 && i < size() && get(i) instanceof NumericTag n ? n.getAsFloat() : 0f; }

    public double getDouble(int i) { return i >= 0 && i < size() && get(i) instanceof NumericTag n ? n.getAsDouble() : 0d; }

    public CompoundTag getCompoundOrEmpty(int i) { return getCompound(i); }

    public String getStringOr(int i, String def) { return i >= 0 && i < size() && get(i) instanceof StringTag s ? s.getAsString() : def; }

    @Override public boolean equals(Object o) { return o instanceof ListTag l && l.list.equals(list); }

    @Override public int hashCode() { return list.hashCode(); }

    /**
     * Prints like a Java list, [a, b], with a space after each comma, unlike the game's SNBT form
     * [a,b].
     */
    @Override public String toString() { return list.toString(); }
}
