// Stand-in for the game API: a villager's type, profession and level (1 to 5).
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;

public record VillagerData(Holder<VillagerType> type, Holder<VillagerProfession> profession, int level) implements com.brirera.shincolle.compat.inject.VillagerDataExt {
    public static final int MIN_VILLAGER_LEVEL = 1;
    public static final int MAX_VILLAGER_LEVEL = 5;
    private static final int[] NEXT_LEVEL_XP_THRESHOLDS = {0, 10, 70, 150, 250};

    public VillagerData {
        level = Math.max(MIN_VILLAGER_LEVEL, level);
    }

    public VillagerData withType(Holder<VillagerType> type) { return new VillagerData(type, profession, level); }

    /**
     * Ignores the registries argument; the game resolves the key through it.
     */
    public VillagerData withType(HolderLookup.Provider registries, ResourceKey<VillagerType> type) { return withType(VillagerType.holder(type)); }

    public VillagerData withProfession(Holder<VillagerProfession> profession) { return new VillagerData(type, profession, level); }

    /**
     * Ignores the registries argument; the game resolves the key through it.
     */
    public VillagerData withProfession(HolderLookup.Provider registries, ResourceKey<VillagerProfession> profession) { return withProfession(VillagerProfession.holder(profession)); }

    public VillagerData withLevel(int level) { return new VillagerData(type, profession, level); }

    /** Older shape: the profession itself. */
    public VillagerProfession getProfession() { return profession.value(); }

    public static int getMinXpPerLevel(int level) { return canLevelUp(level) ? NEXT_LEVEL_XP_THRESHOLDS[level - 1] : 0; }

    public static boolean canLevelUp(int level) { return level >= MIN_VILLAGER_LEVEL && level < MAX_VILLAGER_LEVEL; }
}
