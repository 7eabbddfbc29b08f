// Stand-in for the game API: the data-pack registries the server reloads: the loot tables, each read on first use from
// data/<ns>/loot_table/<path>.json (pools with rolls and name; item entries with weight and set_count, loot_table and
// empty entries; other functions are not applied; a missing file gives an empty table) and passed through the loot-table
// load event (so mods may add pools), and the recipes of data/<ns>/recipe/**.json, as when the game loads its data packs.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.JsonOps;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.LootTableLoadEvent;

public final class ReloadableServerRegistries {
    private ReloadableServerRegistries() {}

    /** Each recipe file of the class path's data folders, decoded by the codec of the serializer its "type" names; a file that fails is skipped. */
    public static List<RecipeHolder<?>> recipes() {
        RecipeSerializer.SHAPED_RECIPE.codec(); // the game's own serializers join the registry
        List<RecipeHolder<?>> recipes = new ArrayList<>();
        net.minecraft.resources.RegistryDataLoader.read("recipe", (id, json) -> {
            RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.get(ResourceLocation.parse(json.get("type").getAsString()));
            if (serializer == null) LogUtils.getLogger().error("Unknown recipe type in {}", id);
            else serializer.codec().codec().parse(JsonOps.INSTANCE, json)
                    .ifSuccess(recipe -> recipes.add(new RecipeHolder<Recipe<?>>(id, recipe)))
                    .ifError(error -> LogUtils.getLogger().error("Parsing error loading recipe {}: {}", id, error.message()));
        });
        return recipes;
    }

    public static class Holder {
        private final Map<ResourceKey<LootTable>, LootTable> lootTables = new ConcurrentHashMap<>();

        /**
         * Tables are read and cached on a key's first request rather than at a reload, so the load
         * event fires lazily, once per key.
         */
        public LootTable getLootTable(ResourceKey<LootTable> key) {
            return lootTables.computeIfAbsent(key, k -> {
                LootTableLoadEvent event = NeoForge.EVENT_BUS.post(new LootTableLoadEvent(k.location(), read(k.location())));
                return event.isCanceled() ? LootTable.EMPTY : event.getTable();
            });
        }

        private LootTable read(ResourceLocation id) {
            String path = "data/" + id.getNamespace() + "/loot_table/" + id.getPath() + ".json";
            try (InputStream in = ReloadableServerRegistries.class.getClassLoader().getResourceAsStream(path)) {
                List<LootPool> pools = new ArrayList<>();
                JsonObject table = in == null ? new JsonObject() : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                if (table.has("pools")) for (JsonElement p : table.getAsJsonArray("pools")) {
                    JsonObject pool = p.getAsJsonObject();
                    // Pool conditions, pool functions and bonus_rolls are ignored here, while the
                    // game applies them.
                    LootPool.Builder builder = LootPool.lootPool().setRolls(number(pool.get("rolls")));
                    if (pool.has("name")) builder.name(pool.get("name").getAsString());
                    for (JsonElement entry : pool.getAsJsonArray("entries")) builder.add(new Entry(entry.getAsJsonObject()));
                    pools.add(builder.build());
                }
                return new LootTable(pools);
            } catch (java.io.IOException exception) {
                throw new IllegalStateException("Could not read " + path, exception);
            }
        }

        /** A fixed number, or {"min", "max"} drawn evenly (whole numbers both ends included). */
        private static NumberProvider number(JsonElement json) {
            if (json.isJsonPrimitive()) return ConstantValue.exactly(json.getAsFloat());
            // A number object is read by its min and max alone, its type ignored: a binomial
            // provider, having no min, fails here, unlike in the game.
            float min = json.getAsJsonObject().get("min").getAsFloat(), max = json.getAsJsonObject().get("max").getAsFloat();
            return new NumberProvider() {
                @Override public float getFloat(RandomSource random) { return min + random.nextFloat() * (max - min); }

                @Override public int getInt(RandomSource random) { return Math.round(min) + random.nextInt(Math.round(max) - Math.round(min) + 1); }
            };
        }

        private final class Entry extends LootPoolEntryContainer.Builder<Entry> {
            private final JsonObject json;

            Entry(JsonObject json) { this.json = json; }

            @Override public LootPoolEntryContainer build() {
                // Entry conditions and quality are ignored, unlike in the game.
                int weight = json.has("weight") ? json.get("weight").getAsInt() : 1;
                String type = json.get("type").getAsString();
                return switch (type) {
                    case "minecraft:item" -> {
                        ResourceLocation name = ResourceLocation.parse(json.get("name").getAsString());
                        Item item = BuiltInRegistries.ITEM.getOptional(name).orElseThrow(() -> new IllegalArgumentException("Unknown item " + name));
                        NumberProvider count = ConstantValue.exactly(1.0F);
                        if (json.has("functions")) for (JsonElement f : json.getAsJsonArray("functions"))
                            if (f.getAsJsonObject().get("function").getAsString().equals("minecraft:set_count")) count = number(f.getAsJsonObject().get("count"));
                        NumberProvider counted = count;
                        yield entry(weight, (random, output) -> output.accept(new ItemStack(item, counted.getInt(random))), null);
                    }
                    case "minecraft:loot_table" -> entry(weight, null, ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.parse(json.get("value").getAsString())));
                    case "minecraft:empty" -> entry(weight, (random, output) -> { }, null);
                    // Tag, alternatives, group, sequence and dynamic entries throw here, while the
                    // game supports them.
                    default -> throw new IllegalArgumentException("Unsupported loot entry type " + type);
                };
            }

            private LootPoolEntryContainer entry(int weight, java.util.function.BiConsumer<RandomSource, Consumer<ItemStack>> items, ResourceKey<LootTable> nested) {
                return new LootPoolEntryContainer(weight) {
                    @Override public void expand(LootParams params, RandomSource random, Consumer<ItemStack> output) {
                        if (nested != null) getLootTable(nested).getRandomItems(params, random, output);
                        else items.accept(random, output);
                    }
                };
            }
        }
    }
}
