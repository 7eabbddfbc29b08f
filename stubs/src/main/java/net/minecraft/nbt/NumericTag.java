// Stand-in for the game API: a number tag.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract Number getAsNumber();

    public long getAsLong() { return getAsNumber().longValue(); }

    public int getAsInt() { return getAsNumber().intValue(); }

    public short getAsShort() { return getAsNumber().shortValue(); }

    public byte getAsByte() { return getAsNumber().byteValue(); }

    public double getAsDouble() { return getAsNumber().doubleValue(); }

    public float getAsFloat() { return getAsNumber().floatValue(); }

    public int intValue() { return getAsInt(); }

    public long longValue() { return getAsLong(); }

    @Override public String getAsString() { return getAsNumber().toString(); }

    /**
     * Gives a bare number like 3; the game's SNBT text adds a suffix, like 3b.
     */
    @Override public String toString() { return getAsString(); }

    @Override public boolean equals(Object o) { return o != null && o.getClass() == getClass() && getAsNumber().equals(((NumericTag) o).getAsNumber()); }

    @Override public int hashCode() { return getAsNumber().hashCode(); }

    @Override public Tag copy() { return this; }
}
