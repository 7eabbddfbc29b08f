// Stand-in for the game API (newer save shape): a value input reading from a CompoundTag.
package net.minecraft.world.level.storage;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

public class TagValueInput implements ValueInput {
    private final ProblemReporter reporter;
    private final DynamicOps<Tag> ops;
    private final CompoundTag input;

    private TagValueInput(ProblemReporter reporter, DynamicOps<Tag> ops, CompoundTag input) {
        this.reporter = reporter;
        this.ops = ops;
        this.input = input;
    }

    public static ValueInput create(ProblemReporter reporter, HolderLookup.Provider registries, CompoundTag input) {
        // A null registries falls back to plain NbtOps here, where the game's create calls the
        // provider directly.
        return new TagValueInput(reporter, registries == null ? NbtOps.INSTANCE : registries.createSerializationContext(NbtOps.INSTANCE), input);
    }

    @Override
    public <T> Optional<T> read(MapCodec<T> codec) {
        Map<String, Tag> fields = new LinkedHashMap<>();
        for (String key : input.getAllKeys()) fields.put(key, input.get(key));
        DataResult<T> result = codec.decodeFields(ops, fields);
        result.ifError(error -> reporter.report(error.messageSupplier().get()));
        return result.result();
    }
}
