// Stand-in for the game API: a block's drops read from its loot table file data/<ns>/loot_table/blocks/<id>.json
// (item entries with set_count and copy_custom_data from the block entity), or the block's own item when it has none.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class BlockLoot {
    private BlockLoot() {}

    public static List<ItemStack> drops(BlockState state, Level level, BlockEntity blockEntity, java.util.function.Supplier<List<ItemStack>> own) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        String path = "data/" + id.getNamespace() + "/loot_table/blocks/" + id.getPath() + ".json";
        try (InputStream in = BlockLoot.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) return own.get();
            JsonObject table = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            RandomSource random = level.getRandom();
            List<ItemStack> drops = new ArrayList<>();
            // Rolls, weights and conditions are ignored, so each item entry of each pool drops
            // once, while the game rolls each pool and picks weighted entries that pass their
            // conditions.
            if (!table.has("pools")) return drops;
            for (JsonElement pool : table.getAsJsonArray("pools")) {
                for (JsonElement e : pool.getAsJsonObject().getAsJsonArray("entries")) {
                    JsonObject entry = e.getAsJsonObject();
                    // Entries of other kinds, such as tags, alternatives or nested tables, give
                    // nothing here.
                    if (!entry.get("type").getAsString().equals("minecraft:item")) continue;
                    ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(entry.get("name").getAsString())));
                    if (entry.has("functions")) for (JsonElement f : entry.getAsJsonArray("functions")) apply(f.getAsJsonObject(), stack, blockEntity, level, random);
                    if (!stack.isEmpty()) drops.add(stack);
                }
            }
            return drops;
        } catch (java.io.IOException ex) {
            throw new IllegalStateException("Could not read " + path, ex);
        }
    }

    private static void apply(JsonObject function, ItemStack stack, BlockEntity blockEntity, Level level, RandomSource random) {
        switch (function.get("function").getAsString()) {
            case "minecraft:set_count" -> {
                JsonElement count = function.get("count");
                if (count.isJsonPrimitive()) stack.setCount(count.getAsInt());
                else {
                    int min = count.getAsJsonObject().get("min").getAsInt(), max = count.getAsJsonObject().get("max").getAsInt();
                    stack.setCount(min + random.nextInt(max - min + 1));
                }
            }
            case "minecraft:copy_custom_data" -> {
                if (blockEntity == null) return;
                CompoundTag saved = blockEntity.saveWithoutMetadata(level.registryAccess());
                CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
                    for (JsonElement op : function.getAsJsonArray("ops")) {
                        String source = op.getAsJsonObject().get("source").getAsString();
                        if (saved.contains(source)) tag.put(op.getAsJsonObject().get("target").getAsString(), saved.get(source).copy());
                    }
                });
            }
            // Any other loot function is skipped here, where the game applies it.
            default -> { }
        }
    }
}
