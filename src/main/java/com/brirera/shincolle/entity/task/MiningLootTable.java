/*
 * Loads the mining loot table from a CSV file in the config directory, caches it, and filters its
 * rows by dimension and biome for mining. The first call to matching triggers rows(), which loads
 * the file through load; reload clears the cache so the next call reads the file again. If the
 * file is missing, load writes the defaults there and uses them. If the file can't be read, or it
 * yields no usable row, load falls back to the built-in rows. parse turns text lines into
 * validated Row records, so a bad row is skipped and never stops the rest from loading.
 */
package com.brirera.shincolle.entity.task;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Loot table for {@link MiningTask} (legacy {@code ConfigMining}).
 *
 * <p>The table is a CSV file in the config dir so it can be edited without a rebuild. Each row is one candidate:
 * a dimension, a biome ({@code *}, a biome id such as {@code minecraft:plains}, or a biome tag {@code #tag}), one item,
 * a weight, a stack range, the minimum ship level, the highest Y where it is available, the minimum tool level (0
 * wood/gold, 1 stone, 2 iron, 3 diamond), and a Fortune percent.
 */
public final class MiningLootTable {
    /**
     * Resolved against the config directory in rows(), so tests can call load with any other path.
     */
    public static final String FILE_NAME = "shincolle-mining-loot.csv";
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Tag strings keep their leading "#", which is how Row.matches tells a biome tag from a plain
     * biome id.
     */
    private static final String OCEANS = "#shincolle:legacy_mining_oceans";
    private static final String CLAY = "#shincolle:legacy_mining_clay";
    private static final String ICE = "#shincolle:legacy_mining_ice";
    private static final String OVERWORLD = "minecraft:overworld";
    private static final String NETHER = "minecraft:the_nether";
    private static final String END = "minecraft:the_end";

    /**
     * Each row has ten fields in the CSV order. For example, the obsidian row reads weight 200,
     * stack 1 to 1, ship level 40, max Y 24, tool level 3, fortune 0. Rows are independent
     * candidates: a row with "*" as its dimension also matches the overworld, so overworld
     * cobblestone comes from two rows, with weights 100 and 4000.
     */
    public static final List<String> DEFAULT_ROWS = List.of(
            "*,*,minecraft:cobblestone,100,1,4,1,256,0,0",
            OVERWORLD + ",*,minecraft:cobblestone,4000,1,4,1,256,0,0",
            OVERWORLD + ",*,minecraft:granite,500,1,1,1,256,0,0",
            OVERWORLD + ",*,minecraft:diorite,500,1,1,1,256,0,0",
            OVERWORLD + ",*,minecraft:andesite,500,1,1,1,256,0,0",
            OVERWORLD + ",*,minecraft:dirt,500,1,1,1,256,0,0",
            OVERWORLD + ",*,minecraft:sand,500,1,1,1,256,0,0",
            OVERWORLD + ",*,minecraft:gravel,200,1,1,1,256,0,0",
            OVERWORLD + ",*,minecraft:obsidian,200,1,1,40,24,3,0",
            OVERWORLD + ",*,minecraft:flint,250,1,1,1,256,0,0",
            OVERWORLD + ",*,minecraft:gunpowder,400,1,1,40,64,0,0",
            OVERWORLD + ",*,minecraft:bone,400,1,1,1,64,0,0",
            OVERWORLD + ",*,minecraft:coal,500,1,3,1,100,1,150",
            OVERWORLD + ",*,minecraft:redstone,500,1,3,20,15,2,150",
            OVERWORLD + ",*,minecraft:raw_iron,350,1,2,1,64,2,100",
            OVERWORLD + ",*,shincolle:abyssium,350,1,3,1,64,2,100",
            OVERWORLD + ",*,minecraft:raw_gold,100,1,1,30,32,2,100",
            OVERWORLD + ",*,minecraft:lapis_lazuli,200,1,3,30,30,2,150",
            OVERWORLD + ",*,minecraft:diamond,50,1,1,60,16,3,100",
            OVERWORLD + ",*,minecraft:emerald,80,1,1,40,32,3,100",
            OVERWORLD + ",*,shincolle:marriage_ring,25,1,1,1,16,3,0",
            OVERWORLD + "," + OCEANS + ",minecraft:prismarine_shard,500,1,4,30,128,0,0",
            OVERWORLD + "," + OCEANS + ",minecraft:prismarine_crystals,200,1,3,60,128,2,100",
            OVERWORLD + "," + OCEANS + ",shincolle:abyssium,500,1,3,1,64,2,100",
            OVERWORLD + "," + OCEANS + ",minecraft:sponge,200,1,1,80,128,0,100",
            OVERWORLD + "," + CLAY + ",minecraft:clay_ball,500,1,4,30,128,0,0",
            OVERWORLD + "," + CLAY + ",minecraft:mycelium,500,1,1,50,128,0,0",
            OVERWORLD + "," + ICE + ",minecraft:packed_ice,1000,1,4,1,256,2,0",
            NETHER + ",*,minecraft:netherrack,4500,1,4,1,256,0,0",
            NETHER + ",*,minecraft:nether_brick,1000,1,1,1,256,0,0",
            NETHER + ",*,minecraft:soul_sand,1000,1,1,1,256,0,0",
            NETHER + ",*,minecraft:gravel,1000,1,1,1,256,0,0",
            NETHER + ",*,minecraft:magma_block,500,1,1,40,256,3,0",
            NETHER + ",*,minecraft:flint,500,1,1,1,256,0,0",
            NETHER + ",*,shincolle:marriage_ring,50,1,1,1,256,3,0",
            NETHER + ",*,shincolle:marriage_ring,25,1,1,1,256,3,0",
            NETHER + ",*,minecraft:quartz,1000,1,3,1,256,2,150",
            NETHER + ",*,minecraft:glowstone,500,1,2,1,256,0,100",
            NETHER + ",*,minecraft:ghast_tear,50,1,1,90,256,3,100",
            NETHER + ",*,minecraft:blaze_rod,80,1,1,60,256,3,100",
            END + ",*,minecraft:end_stone,4000,1,4,1,256,0,0",
            END + ",*,minecraft:ender_pearl,200,1,1,40,256,3,100",
            END + ",*,minecraft:chorus_fruit,200,1,3,60,256,3,100"
    );

    /**
     * Null until the first rows() call and again after reload(). Once loaded, it holds the
     * unmodifiable list from load.
     */
    private static List<Row> rows;

    private MiningLootTable() {
    }

    /** A candidate drop; the fields mirror one CSV row. */
    public record Row(String dimension, String biome, ResourceLocation item, int weight,
                      int minimum, int maximum, int shipLevel, int maximumY, int toolLevel, int fortunePercent) {
        /**
         * Dimension and biome text are only interpreted here, because parse does not check them.
         * An ill-formed biome id or tag throws at match time. A "*" in either field matches
         * anything. Otherwise the dimension must equal the level key's full id, such as
         * "minecraft:the_nether".
         */
        boolean matches(ResourceKey<Level> dimension, Holder<Biome> biome) {
            if (!"*".equals(this.dimension) && !dimension.location().toString().equals(this.dimension)) {
                return false;
            }
            if ("*".equals(this.biome)) {
                return true;
            }
            if (this.biome.startsWith("#")) {
                return biome.is(TagKey.create(Registries.BIOME, ResourceLocation.parse(this.biome.substring(1))));
            }
            return biome.is(ResourceLocation.parse(this.biome));
        }
    }

    /** The candidates that match the dimension and biome. */
    public static List<Row> matching(ResourceKey<Level> dimension, Holder<Biome> biome) {
        // A fresh list is built on each call, so callers may change it without touching the cached
        // table.
        List<Row> result = new ArrayList<>();
        for (Row row : rows()) {
            if (row.matches(dimension, biome)) {
                result.add(row);
            }
        }
        return result;
    }

    /**
     * Synchronized so that concurrent first calls load the file only once, and so they can't run
     * while reload clears the field. The returned list can be read outside the lock because it is
     * unmodifiable.
     */
    private static synchronized List<Row> rows() {
        if (rows == null) {
            rows = load(FMLPaths.CONFIGDIR.get().resolve(FILE_NAME));
        }
        return rows;
    }

    /** Forces the CSV to be read again on next use. */
    public static synchronized void reload() {
        // Lists already returned by matching stay as they were; only later calls see the re-read
        // file.
        rows = null;
    }

    /** Reads the CSV at {@code file}, writing the default table there first if it is missing, and parses it. */
    static List<Row> load(Path file) {
        // Starts from the defaults, so a read failure falls through to parsing the built-in rows.
        // When the file is missing, the defaults just written are used directly without reading
        // the file back. If that write fails, the warning is logged and the defaults are still
        // used.
        List<String> lines = DEFAULT_ROWS;
        try {
            if (Files.exists(file)) {
                lines = Files.readAllLines(file, StandardCharsets.UTF_8);
            } else {
                writeDefaults(file);
            }
        } catch (IOException exception) {
            LOGGER.warn("Could not read or write {}: {}; using the built-in mining table", file, exception.toString());
        }
        // Parsing happens outside the try block, so a malformed file costs only its bad rows and
        // never the whole table.
        List<Row> parsed = parse(lines);
        // In case the file is all comments (or holds no usable row), keep the mining drops working.
        if (parsed.isEmpty()) {
            LOGGER.warn("{} holds no usable rows; using the built-in mining table", file);
            parsed = parse(DEFAULT_ROWS);
        }
        // The copy is unmodifiable, which lets rows() hand out the cached list.
        return List.copyOf(parsed);
    }

    /**
     * Every header line starts with "#", so parse skips it when the file is read back.
     */
    private static void writeDefaults(Path file) throws IOException {
        List<String> lines = new ArrayList<>();
        lines.add("# Mining loot table (legacy ConfigMining). Lines starting with # are comments.");
        lines.add("# dimension, biome, item, weight, min, max, ship level, max Y, tool level, fortune %");
        lines.add("# dimension: * for any, or an id such as minecraft:overworld");
        lines.add("# biome: * for any, a biome id, or #tag (a biome tag, e.g. #shincolle:legacy_mining_oceans)");
        lines.add("# weight: chance of this row among the rows that apply; actual rate = weight / total weight");
        lines.add("# ship level: lowest ship level; max Y: highest Y of the ship; tool level: 0 wood/gold, 1 stone, 2 iron, 3 diamond");
        lines.add("# fortune %: stack size is multiplied by 1 + (fortune/100) * (Fortune level + Luck level)");
        lines.addAll(DEFAULT_ROWS);
        Files.write(file, lines, StandardCharsets.UTF_8);
    }

    /** Parses CSV {@code lines} into rows; blank lines, {@code #} comments and malformed rows are skipped with a warning. */
    public static List<Row> parse(List<String> lines) {
        List<Row> result = new ArrayList<>();
        for (String raw : lines) {
            // All whitespace is removed, including spaces inside fields, before the comment check.
            // So "  # note" counts as a comment, and "minecraft:stone , 5" parses as
            // "minecraft:stone,5".
            String line = raw.replaceAll("\\s", "");
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // split drops trailing empty strings, so "a,b,,," gives two parts and is rejected by
            // the count check. An empty middle field stays in place and fails later in
            // Integer.parseInt.
            String[] parts = line.split(",");
            if (parts.length != 10) {
                LOGGER.warn("Mining loot row ignored (10 fields needed): {}", raw);
                continue;
            }
            try {
                ResourceLocation item = ResourceLocation.parse(parts[2]);
                // Checking the item registry here is why itemOf can look the item up without
                // guarding for a missing entry.
                if (!BuiltInRegistries.ITEM.containsKey(item)) {
                    LOGGER.warn("Mining loot row ignored (unknown item): {}", raw);
                    continue;
                }
                // Weight, minimum and maximum are raised to at least 1, and fortune to at least 0.
                // Ship level, max Y and tool level are taken as written. For example, fields
                // "0,-2,3" for weight, min and max become weight 1, min 1, max 3. Minimum and
                // maximum are not checked against each other.
                result.add(new Row(parts[0], parts[1], item,
                        Math.max(1, Integer.parseInt(parts[3])),
                        Math.max(1, Integer.parseInt(parts[4])),
                        Math.max(1, Integer.parseInt(parts[5])),
                        Integer.parseInt(parts[6]),
                        Integer.parseInt(parts[7]),
                        Integer.parseInt(parts[8]),
                        Math.max(0, Integer.parseInt(parts[9]))));
            } catch (RuntimeException exception) {
                // This catches NumberFormatException from the number fields and the exception
                // ResourceLocation.parse throws for an ill-formed item id. Only that row is
                // dropped.
                LOGGER.warn("Mining loot row ignored ({}): {}", exception.toString(), raw);
            }
        }
        return result;
    }

    /**
     * Looks the row's item up in the built-in item registry; parse admitted only ids that registry
     * contained.
     */
    static Item itemOf(Row row) {
        return BuiltInRegistries.ITEM.get(row.item());
    }
}
