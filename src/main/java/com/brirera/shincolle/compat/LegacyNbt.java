package com.brirera.shincolle.compat;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * {@code CompoundTag} helpers over the {@code ValueInput}/{@code ValueOutput}
 * storage API: whole-record read/write, entity save/load,
 * {@link SavedDataType} construction, and codec-based ItemStack
 * de/serialization ({@link #saveStack} / {@link #loadStack}).
 */
public final class LegacyNbt {
    private LegacyNbt() {}

    /** Type id of the tag stored under key, or 0 if absent. */
    public static byte tagType(CompoundTag tag, String key) {
        net.minecraft.nbt.Tag t = tag == null ? null : tag.get(key);
        // Id 0 is the NBT end tag, which no stored value carries, so 0 can mean "absent".
        return t == null ? 0 : t.getId();
    }

    /**
     * Treats the CompoundTag as the record's whole map instead of one keyed field, so readAll and
     * writeAll cover every key.
     */
    private static final com.mojang.serialization.MapCodec<CompoundTag> WHOLE =
            com.mojang.serialization.MapCodec.assumeMapUnsafe(CompoundTag.CODEC);
    private static final java.util.Map<String, SavedDataType<?>> TYPES =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** The whole current record as a CompoundTag. */
    public static CompoundTag readAll(ValueInput in) {
        // A record that does not read as a compound yields an empty tag, not an error.
        return in.read(WHOLE).orElseGet(CompoundTag::new);
    }

    /** Writes a CompoundTag back through the output; empty tags are skipped. */
    public static void writeAll(ValueOutput out, CompoundTag tag) {
        if (tag == null || tag.isEmpty()) return;
        out.store(WHOLE, tag);
    }

    /** Entity data without its id, as a CompoundTag. */
    public static CompoundTag saveEntity(net.minecraft.world.entity.Entity e) {
        var out = net.minecraft.world.level.storage.TagValueOutput.createWithContext(
                net.minecraft.util.ProblemReporter.DISCARDING, e.registryAccess());
        // The id is left out, so this tag alone does not say which entity type to recreate.
        e.saveWithoutId(out);
        return out.buildResult();
    }

    /** Saves the entity into the tag; returns whether the entity chose to save. */
    public static boolean saveEntity(net.minecraft.world.entity.Entity e,
                                     CompoundTag into) {
        var out = net.minecraft.world.level.storage.TagValueOutput.createWithContext(
                net.minecraft.util.ProblemReporter.DISCARDING, e.registryAccess());
        // The merge runs even when ok is false. Keys already in the target tag are overwritten by
        // same-named ones.
        boolean ok = e.save(out);
        into.merge(out.buildResult());
        return ok;
    }

    /** Loads the entity from a CompoundTag. */
    public static void loadEntity(net.minecraft.world.entity.Entity e, CompoundTag tag) {
        e.load(net.minecraft.world.level.storage.TagValueInput.create(
                net.minecraft.util.ProblemReporter.DISCARDING, e.registryAccess(), tag));
    }

    /** Input over a CompoundTag; null registries fall back to {@link #registries()}. */
    public static net.minecraft.world.level.storage.ValueInput input(CompoundTag tag,
            net.minecraft.core.HolderLookup.Provider registries) {
        return net.minecraft.world.level.storage.TagValueInput.create(
                net.minecraft.util.ProblemReporter.DISCARDING,
                registries != null ? registries : registries(), tag);
    }

    /**
     * Builds (and caches per name) a {@link SavedDataType} whose codec
     * round-trips the whole CompoundTag through the given load/save functions.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T extends net.minecraft.world.level.saveddata.SavedData> SavedDataType<T>
            savedType(String name, java.util.function.Supplier<T> create,
                      java.util.function.Function<CompoundTag, T> load,
                      java.util.function.BiFunction<T, CompoundTag, CompoundTag> save) {
        // Cached per name, so later calls with the same name get the first type and ignore their
        // own create, load and save arguments.
        return (SavedDataType<T>) TYPES.computeIfAbsent(name, n -> {
            com.mojang.serialization.Codec<T> codec = CompoundTag.CODEC.xmap(load,
                    d -> save.apply(d, new CompoundTag()));
            return new SavedDataType(
                    net.minecraft.resources.Identifier.fromNamespaceAndPath(
                            "shincolle", n.toLowerCase(java.util.Locale.ROOT)),
                    create, codec, null);
        });
    }

    /**
     * Client-side registry access fallback, used when no server is running.
     */
    public static java.util.function.Supplier<net.minecraft.core.RegistryAccess>
            clientRegistries = () -> null;

    /**
     * Resolution order is running server, then client supplier, then RegistryAccess.EMPTY, so the
     * result is never null.
     */
    public static net.minecraft.core.RegistryAccess registries() {
        net.minecraft.server.MinecraftServer s = ServerHolder.server();
        if (s != null) return s.registryAccess();
        net.minecraft.core.RegistryAccess c = clientRegistries.get();
        return c != null ? c : net.minecraft.core.RegistryAccess.EMPTY;
    }

    /**
     * Encodes a stack with {@code ItemStack.CODEC}; empty stacks or failed
     * encodes give an empty tag.
     */
    public static CompoundTag saveStack(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return new CompoundTag();
        net.minecraft.nbt.Tag t = ItemStack.CODEC
                .encodeStart(registries().createSerializationContext(net.minecraft.nbt.NbtOps.INSTANCE), stack)
                .result().orElse(null);
        // A failed or non-compound encode yields an empty tag, which loadStack turns back into
        // EMPTY.
        return t instanceof CompoundTag c ? c : new CompoundTag();
    }

    public static CompoundTag saveStack(ItemStack stack, CompoundTag into) {
        // Keys already in the target tag are overwritten by same-named keys from the encoded
        // stack.
        into.merge(saveStack(stack));
        return into;
    }

    /** Decodes a stack with {@code ItemStack.OPTIONAL_CODEC}; EMPTY on failure. */
    public static ItemStack loadStack(CompoundTag tag) {
        if (tag == null || tag.isEmpty()) return ItemStack.EMPTY;
        // The optional codec also accepts the empty-stack form, and any parse failure yields
        // EMPTY.
        return ItemStack.OPTIONAL_CODEC
                .parse(registries().createSerializationContext(net.minecraft.nbt.NbtOps.INSTANCE), tag)
                .result().orElse(ItemStack.EMPTY);
    }
}
