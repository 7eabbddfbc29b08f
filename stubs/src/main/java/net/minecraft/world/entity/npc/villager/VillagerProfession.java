// Stand-in for the game API: a villager's job; each has a key and a holder.
package net.minecraft.world.entity.npc.villager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class VillagerProfession {
    static final ResourceKey<Registry<VillagerProfession>> REGISTRY = ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("villager_profession"));
    /**
     * Holders sit in this fixed table instead of a registry, so only the professions listed below
     * exist.
     */
    private static final Map<ResourceKey<VillagerProfession>, Holder<VillagerProfession>> HOLDERS = new ConcurrentHashMap<>();
    public static final ResourceKey<VillagerProfession> NONE = key("none");
    public static final ResourceKey<VillagerProfession> ARMORER = key("armorer");
    public static final ResourceKey<VillagerProfession> BUTCHER = key("butcher");
    public static final ResourceKey<VillagerProfession> CARTOGRAPHER = key("cartographer");
    public static final ResourceKey<VillagerProfession> CLERIC = key("cleric");
    public static final ResourceKey<VillagerProfession> FARMER = key("farmer");
    public static final ResourceKey<VillagerProfession> FISHERMAN = key("fisherman");
    public static final ResourceKey<VillagerProfession> FLETCHER = key("fletcher");
    public static final ResourceKey<VillagerProfession> LEATHERWORKER = key("leatherworker");
    public static final ResourceKey<VillagerProfession> LIBRARIAN = key("librarian");
    public static final ResourceKey<VillagerProfession> MASON = key("mason");
    public static final ResourceKey<VillagerProfession> NITWIT = key("nitwit");
    public static final ResourceKey<VillagerProfession> SHEPHERD = key("shepherd");
    public static final ResourceKey<VillagerProfession> TOOLSMITH = key("toolsmith");
    public static final ResourceKey<VillagerProfession> WEAPONSMITH = key("weaponsmith");

    private final String id;
    private final Component name;

    /**
     * Holds only an id and name; the game's profession also has job-site and requested-item data.
     */
    private VillagerProfession(String id, Component name) { this.id = id; this.name = name; }

    /** The trade set of the level (1 to 5), by id: "minecraft:<profession>/level_<level>". */
    public ResourceKey<net.minecraft.world.item.trading.TradeSet> getTrades(int level) {
        return ResourceKey.create(net.minecraft.world.item.trading.TradeSet.REGISTRY, ResourceLocation.withDefaultNamespace(id + "/level_" + level));
    }

    private static ResourceKey<VillagerProfession> key(String id) {
        ResourceKey<VillagerProfession> key = ResourceKey.create(REGISTRY, ResourceLocation.withDefaultNamespace(id));
        HOLDERS.put(key, new Holder.Reference<>(key, new VillagerProfession(id, Component.translatable("entity.minecraft.villager." + id))));
        return key;
    }

    /** The holder of the profession under this key. */
    public static Holder<VillagerProfession> holder(ResourceKey<VillagerProfession> key) {
        Holder<VillagerProfession> holder = HOLDERS.get(key);
        // Any other key throws here; in the game, professions added through the registry resolve
        // too.
        if (holder == null) throw new IllegalArgumentException("No villager profession " + key);
        return holder;
    }
}
