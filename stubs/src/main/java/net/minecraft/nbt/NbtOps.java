// Stand-in for the game API: the NBT data format for codecs.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {}

    @Override public Tag empty() { return EndTag.INSTANCE; }

    /** To other NBT ops (registry ops over NBT) a tag goes as it is, keeping its exact tag types. */
    @Override @SuppressWarnings("unchecked")
    public <U> U convertTo(DynamicOps<U> out, Tag input) {
        return out.empty() instanceof Tag ? (U) input : DynamicOps.super.convertTo(out, input);
    }

    /**
     * Picks the tag type from the boxed number's class, while the game's version always makes a
     * double tag and leaves typed tags to createByte, createInt and the like.
     */
    @Override public Tag createNumeric(Number n) {
        if (n instanceof Byte b) return ByteTag.valueOf(b);
        if (n instanceof Short s) return ShortTag.valueOf(s);
        if (n instanceof Integer i) return IntTag.valueOf(i);
        if (n instanceof Long l) return LongTag.valueOf(l);
        if (n instanceof Float f) return FloatTag.valueOf(f);
        return DoubleTag.valueOf(n.doubleValue());
    }

    @Override public Tag createString(String s) { return StringTag.valueOf(s); }

    @Override public Tag createBoolean(boolean b) { return ByteTag.valueOf(b); }

    @Override public Tag createIntList(IntStream s) { return new IntArrayTag(s.toArray()); }

    /**
     * Always builds a list tag; the game turns a list of only byte, int or long tags into the
     * matching array tag.
     */
    @Override public Tag createList(Stream<Tag> values) {
        ListTag l = new ListTag();
        values.forEach(l::add);
        return l;
    }

    @Override public Tag createMap(Map<Tag, Tag> map) {
        CompoundTag c = new CompoundTag();
        map.forEach((k, v) -> c.put(k.getAsString(), v));
        return c;
    }

    @Override public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.getAsNumber()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.getAsString()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override public DataResult<IntStream> getIntStream(Tag input) {
        return input instanceof IntArrayTag a ? DataResult.success(IntStream.of(a.getAsArray())) : DynamicOps.super.getIntStream(input);
    }

    @Override @SuppressWarnings("unchecked")
    public DataResult<Stream<Tag>> getStream(Tag input) {
        return input instanceof CollectionTag<?> c ? DataResult.success(((CollectionTag<Tag>) c).stream()) : DataResult.error(() -> "Not a list: " + input);
    }

    @Override public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        return input instanceof CompoundTag c ? DataResult.success(c.entrySet().stream().map(e -> Pair.of(StringTag.valueOf(e.getKey()), e.getValue())))
            : DataResult.error(() -> "Not a map: " + input);
    }

    @Override public String toString() { return "NBT"; }
}
