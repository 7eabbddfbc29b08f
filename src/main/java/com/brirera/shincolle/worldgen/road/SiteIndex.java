/*
 * Predicts where this mod's structure sets would place sites in a level by replaying random-spread
 * placement and structure generation, without generating any chunks. Each level gets two indexes,
 * kept in static weak maps: of() covers three sets and places() covers six. sites() walks the
 * placement regions around a block box, and site() memoizes each region as a shared future so that
 * concurrent callers compute it only once. compute() picks a structure by a seeded weighted draw,
 * and tryStructure() runs its generation-point search and keeps the first piece that implements
 * SiteInfo.
 */
package com.brirera.shincolle.worldgen.road;

import com.brirera.shincolle.utility.LogHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class SiteIndex {
    /**
     * The id is "setIndex:chunkX:chunkZ". The position is the center reported by the SiteInfo
     * piece.
     */
    public record Site(String id, SiteInfo info) {
        public double x() { return info.centerX(); }
        public double z() { return info.centerZ(); }
    }

    private static final String[] SETS = { "citadels", "cities", "ports" };

    /**
     * Only a weak reference is held here; tryStructure passes level.get(), which is null once the
     * level has been collected.
     */
    private final WeakReference<ServerLevel> level;
    private final long seed;
    private final RegistryAccess registry;
    private final ChunkGenerator generator;
    private final BiomeSource biomes;
    private final RandomState random;
    private final StructureTemplateManager templates;
    private final ChunkGeneratorStructureState state;
    /**
     * Parallel to names: entry i of each list describes the same set, and i is the si used in
     * cache keys and site ids.
     */
    private final List<Holder<StructureSet>> sets = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    private static final int REMEMBER = 16000;
    /**
     * Maps key(si, rx, rz) to that region's result; an empty Optional means the region has no
     * site.
     */
    private final ConcurrentHashMap<Long, CompletableFuture<Optional<Site>>> cache = new ConcurrentHashMap<>();

    private static final Map<ServerLevel, SiteIndex> INDEX =
            new WeakHashMap<>();
    private static final Map<ServerLevel, SiteIndex> PLACES =
            new WeakHashMap<>();
    private static final String[] ALL = { "citadels", "cities", "ports", "camps", "labs", "weapons" };

    /**
     * Synchronized because WeakHashMap is not thread-safe, so concurrent first calls for a level
     * create only one index.
     */
    public static synchronized SiteIndex of(ServerLevel level) {
        return INDEX.computeIfAbsent(level, l -> new SiteIndex(l, SETS));
    }

    public static synchronized SiteIndex places(ServerLevel level) {
        return PLACES.computeIfAbsent(level, l -> new SiteIndex(l, ALL));
    }

    private SiteIndex(ServerLevel level, String[] names) {
        this.level = new WeakReference<>(level);
        this.seed = level.getSeed();
        this.registry = level.registryAccess();
        this.generator = level.getChunkSource().getGenerator();
        this.biomes = generator.getBiomeSource();
        this.random = level.getChunkSource().randomState();
        this.templates = level.getStructureTemplateManager();
        this.state = level.getChunkSource().getGeneratorState();
        Registry<StructureSet> reg = registry.lookupOrThrow(Registries.STRUCTURE_SET);
        // Structures disabled for this world: the index exposes no sets.
        if (level.getServer() != null && !level.getServer()
                .getWorldGenSettings().options().generateStructures()) return;
        // A set is kept only if it is registered under the shincolle namespace and this world's
        // generator can place it, so si follows the order of the names that survive.
        for (String s : names) {
            reg.get(ResourceKey.create(Registries.STRUCTURE_SET,
                            Identifier.fromNamespaceAndPath("shincolle", s)))
                    .filter(h -> state.possibleStructureSets().contains(h))
                    .ifPresent(h -> { sets.add(h); this.names.add(s); });
        }
    }

    public List<Site> sites(int x0, int z0, int x1, int z1) {
        return sites(x0, z0, x1, z1, s -> true);
    }

    /**
     * The predicate filters by set name, such as "ports".
     */
    public List<Site> sites(int x0, int z0, int x1, int z1, Predicate<String> set) {
        List<Site> out = new ArrayList<>();
        for (int si = 0; si < sets.size(); si++) {
            // Sets without a random-spread placement are skipped, because the grid math below
            // needs a spacing.
            if (!set.test(names.get(si))
                    || !(sets.get(si).value().placement() instanceof RandomSpreadStructurePlacement pl)) continue;
            int sp = pl.spacing();
            // Block coordinates become chunks (>>4) and then placement regions (floorDiv by
            // spacing), with one extra region on each side. Example with spacing 32: x0 = -1 gives
            // chunk -1, region -1, so rx0 = -2; x1 = 600 gives chunk 37, region 1, so rx1 = 2.
            int rx0 = Math.floorDiv(x0 >> 4, sp) - 1, rx1 = Math.floorDiv(x1 >> 4, sp) + 1;
            int rz0 = Math.floorDiv(z0 >> 4, sp) - 1, rz1 = Math.floorDiv(z1 >> 4, sp) + 1;
            for (int rx = rx0; rx <= rx1; rx++) {
                for (int rz = rz0; rz <= rz1; rz++) {
                    Site s = site(si, rx, rz);
                    // Regions are padded, so a site is kept only if its center lies inside the
                    // inclusive box.
                    if (s != null && s.x() >= x0 && s.x() <= x1 && s.z() >= z0 && s.z() <= z1) out.add(s);
                }
            }
        }
        return out;
    }

    /** True when every potential-site region overlapping the box is
     *  already computed and cached — i.e. sites() over it won't block. */
    public boolean known(int x0, int z0, int x1, int z1) {
        // Every set is checked, whatever name predicate a later sites() call might use.
        for (int si = 0; si < sets.size(); si++) {
            if (!(sets.get(si).value().placement() instanceof RandomSpreadStructurePlacement pl)) continue;
            int sp = pl.spacing();
            int rx0 = Math.floorDiv(x0 >> 4, sp) - 1, rx1 = Math.floorDiv(x1 >> 4, sp) + 1;
            int rz0 = Math.floorDiv(z0 >> 4, sp) - 1, rz1 = Math.floorDiv(z1 >> 4, sp) + 1;
            for (int rx = rx0; rx <= rx1; rx++)
                for (int rz = rz0; rz <= rz1; rz++) {
                    CompletableFuture<Optional<Site>> f = cache.get(key(si, rx, rz));
                    // A missing future means sites() would have to compute the region; an
                    // unfinished one means it would wait.
                    if (f == null || !f.isDone()) return false;
                }
        }
        return true;
    }

    private static long key(int si, int rx, int rz) {
        // si fills bits 58 and up, rx is masked to bits 29–57 and rz to bits 0–28. Example: si 1,
        // rx -1, rz 2 gives (1 << 58) ^ (0x1FFFFFFF << 29) ^ 2.
        return (long) si << 58 ^ ((long) rx & 0x1FFFFFFFL) << 29 ^ ((long) rz & 0x1FFFFFFFL);
    }

    private Site site(int si, int rx, int rz) {
        long key = key(si, rx, rz);
        CompletableFuture<Optional<Site>> f = cache.get(key);
        if (f == null) {
            // Past 16000 entries the whole cache is dropped; threads already holding a future
            // still get its result.
            if (cache.size() > 16000) cache.clear();
            CompletableFuture<Optional<Site>> mine = new CompletableFuture<>();
            // putIfAbsent picks a single owner, which computes the region; every other caller
            // joins the owner's future.
            f = cache.putIfAbsent(key, mine);
            if (f == null) {
                f = mine;
                Site s = null;
                try {
                    s = compute(si, rx, rz);
                } catch (Exception e) {
                    // A failing lookup counts as an empty region instead
                    // of failing the whole index query.
                    LogHelper.info("WARN: settlement index " + si + " " + rx + "," + rz + ": " + e);
                }
                // Completion runs even after a caught failure, so threads waiting in join() are
                // released.
                mine.complete(Optional.ofNullable(s));
            }
        }
        // Blocks until the owning thread has completed the future.
        return f.join().orElse(null);
    }

    private Site compute(int si, int rx, int rz) {
        StructureSet set = sets.get(si).value();
        RandomSpreadStructurePlacement pl = (RandomSpreadStructurePlacement) set.placement();
        // The region's first chunk is rx * spacing, and the placement derives the one candidate
        // chunk in that region from the world seed.
        ChunkPos cp = pl.getPotentialStructureChunk(seed, rx * pl.spacing(), rz * pl.spacing());
        // The candidate chunk can still be rejected by the placement's remaining checks, leaving
        // the region empty.
        if (!pl.isStructureChunk(state, cp.x(), cp.z())) return null;
        List<StructureSet.StructureSelectionEntry> list = new ArrayList<>(set.structures());
        // A single entry needs no weighted draw.
        if (list.size() == 1) return tryStructure(list.get(0).structure().value(), cp, si);
        WorldgenRandom wr = new WorldgenRandom(new LegacyRandomSource(0L));
        // Seeding from the world seed and chunk makes the draw the same on every call for this
        // chunk.
        wr.setLargeFeatureSeed(seed, cp.x(), cp.z());
        int total = 0;
        for (StructureSet.StructureSelectionEntry e : list) total += e.weight();
        while (!list.isEmpty()) {
            // Weighted pick. With weights 3 and 1 (total 4), j = 2 selects entry 0, while j = 3
            // passes entry 0 (3 - 3 = 0) and selects entry 1.
            int j = wr.nextInt(total), k = 0;
            for (StructureSet.StructureSelectionEntry e : list) {
                j -= e.weight();
                if (j < 0) break;
                k++;
            }
            StructureSet.StructureSelectionEntry pick = list.get(k);
            Site s = tryStructure(pick.structure().value(), cp, si);
            if (s != null) return s;
            // A pick that fails is removed and its weight subtracted, so the next draw covers only
            // the remaining entries.
            list.remove(k);
            total -= pick.weight();
        }
        return null;
    }

    private Site tryStructure(Structure structure, ChunkPos cp, int si) {
        // Each call builds a fresh climate sampler, and candidate biomes are limited to the
        // structure's own biome set.
        Structure.GenerationContext ctx = new Structure.GenerationContext(
                registry, generator, biomes,
                random.createClimateSampler(SamplerContext.builder().enableCaches().build()),
                random, templates, seed, cp, level.get(), structure.biomes()::contains);
        Optional<Structure.GenerationStub> stub = structure.findValidGenerationPoint(ctx);
        if (stub.isEmpty()) return null;
        // The pieces are built and scanned; a stub with no piece implementing SiteInfo yields no
        // site.
        for (StructurePiece p : stub.get().getPiecesBuilder().build().pieces()) {
            if (p instanceof SiteInfo info) return new Site(si + ":" + cp.x() + ":" + cp.z(), info);
        }
        return null;
    }
}
