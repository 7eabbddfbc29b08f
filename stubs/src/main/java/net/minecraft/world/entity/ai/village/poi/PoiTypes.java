// Stand-in for the game API: the vanilla points of interest the mod names, by the blocks that are them.
package net.minecraft.world.entity.ai.village.poi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BedPart;

public final class PoiTypes {
    private static final ResourceKey<Registry<PoiType>> REGISTRY = ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("point_of_interest_type"));
    static final Map<ResourceKey<PoiType>, Holder<PoiType>> HOLDERS = new ConcurrentHashMap<>();
    public static final ResourceKey<PoiType> HOME = register("home", new PoiType(s -> s.getBlock() instanceof BedBlock && s.getValue(BedBlock.PART) == BedPart.HEAD, 1, 1));
    /**
     * The bell gets one ticket and range one here; the game registers the meeting point with 32
     * tickets and a valid range of 6.
     */
    public static final ResourceKey<PoiType> MEETING = register("meeting", of(Blocks.BELL));
    public static final ResourceKey<PoiType> FARMER = register("farmer", of(Blocks.COMPOSTER));
    public static final ResourceKey<PoiType> FLETCHER = register("fletcher", of(Blocks.FLETCHING_TABLE));
    public static final ResourceKey<PoiType> TOOLSMITH = register("toolsmith", of(Blocks.SMITHING_TABLE));
    public static final ResourceKey<PoiType> WEAPONSMITH = register("weaponsmith", of(Blocks.GRINDSTONE));
    public static final ResourceKey<PoiType> ARMORER = register("armorer", of(Blocks.BLAST_FURNACE));

    private PoiTypes() {}

    private static PoiType of(Block block) { return new PoiType(s -> s.is(block), 1, 1); }

    private static ResourceKey<PoiType> register(String id, PoiType type) {
        ResourceKey<PoiType> key = ResourceKey.create(REGISTRY, ResourceLocation.withDefaultNamespace(id));
        HOLDERS.put(key, new Holder.Reference<>(key, type));
        return key;
    }
}
