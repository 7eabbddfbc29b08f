// Stand-in for the game API: the look a villager has from the biome it was born in.
package net.minecraft.world.entity.npc.villager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

public final class VillagerType {
    private static final ResourceKey<Registry<VillagerType>> REGISTRY = ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("villager_type"));
    private static final Map<ResourceKey<VillagerType>, Holder<VillagerType>> HOLDERS = new ConcurrentHashMap<>();
    public static final ResourceKey<VillagerType> PLAINS = key("plains");
    public static final ResourceKey<VillagerType> DESERT = key("desert");

    private VillagerType() {}

    private static ResourceKey<VillagerType> key(String id) {
        ResourceKey<VillagerType> key = ResourceKey.create(REGISTRY, ResourceLocation.withDefaultNamespace(id));
        HOLDERS.put(key, new Holder.Reference<>(key, new VillagerType()));
        return key;
    }

    public static Holder<VillagerType> holder(ResourceKey<VillagerType> key) {
        Holder<VillagerType> holder = HOLDERS.get(key);
        if (holder == null) throw new IllegalArgumentException("No villager type " + key);
        return holder;
    }

    /** The type of villagers born in the biome (plains for any biome without its own). */
    public static ResourceKey<VillagerType> byBiome(Holder<Biome> biome) { return biome.is(Biomes.DESERT) ? DESERT : PLAINS; }
}
