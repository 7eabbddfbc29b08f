// Stand-in for the game API (newer save shape): a value output writing into a CompoundTag.
package net.minecraft.world.level.storage;

import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

public class TagValueOutput implements ValueOutput {
    private final ProblemReporter reporter;
    private final DynamicOps<Tag> ops;
    private final CompoundTag output;

    TagValueOutput(ProblemReporter reporter, DynamicOps<Tag> ops, CompoundTag output) {
        this.reporter = reporter;
        this.ops = ops;
        this.output = output;
    }

    public static TagValueOutput createWithContext(ProblemReporter reporter, HolderLookup.Provider registries) {
        return createWrappingWithContext(reporter, registries, new CompoundTag());
    }

    /** An output writing into the given tag. */
    public static TagValueOutput createWrappingWithContext(ProblemReporter reporter, HolderLookup.Provider registries, CompoundTag output) {
        // A null registries falls back to plain NbtOps here, where the game calls the provider
        // directly.
        return new TagValueOutput(reporter, registries == null ? NbtOps.INSTANCE : registries.createSerializationContext(NbtOps.INSTANCE), output);
    }

    @Override
    public <T> void store(MapCodec<T> codec, T value) {
        codec.encodeFields(value, ops, new LinkedHashMap<>())
                .ifSuccess(fields -> fields.forEach(output::put))
                .ifError(error -> reporter.report(error.messageSupplier().get()));
    }

    public CompoundTag buildResult() { return output; }
}
