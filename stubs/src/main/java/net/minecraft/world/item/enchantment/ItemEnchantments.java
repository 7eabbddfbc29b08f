// Stand-in for the game API: the enchantments on a stack with their levels.
package net.minecraft.world.item.enchantment;

import com.mojang.serialization.Codec;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());
    /** Holders seen so far by id, so a saved stack's enchantments are found again when read back. */
    private static final Map<ResourceLocation, Holder<Enchantment>> SEEN = new ConcurrentHashMap<>();
    public static final Codec<ItemEnchantments> CODEC = Codec.unboundedMap(ResourceLocation.CODEC, Codec.INT).xmap(ItemEnchantments::fromIds, ItemEnchantments::toIds);
    private final Map<Holder<Enchantment>, Integer> enchantments;

    ItemEnchantments(Map<Holder<Enchantment>, Integer> enchantments) { this.enchantments = enchantments; }

    /**
     * Ids that Mutable.set has not recorded in SEEN during this run are dropped, and levels are
     * not range-checked; the game resolves ids through the enchantment registry and rejects levels
     * outside 0 to 255.
     */
    private static ItemEnchantments fromIds(Map<ResourceLocation, Integer> ids) {
        Map<Holder<Enchantment>, Integer> map = new LinkedHashMap<>();
        ids.forEach((id, level) -> { Holder<Enchantment> holder = SEEN.get(id); if (holder != null) map.put(holder, level); });
        return map.isEmpty() ? EMPTY : new ItemEnchantments(map);
    }

    private Map<ResourceLocation, Integer> toIds() {
        Map<ResourceLocation, Integer> ids = new LinkedHashMap<>();
        enchantments.forEach((holder, level) -> holder.unwrapKey().ifPresent(key -> ids.put(key.location(), level)));
        return ids;
    }

    /**
     * Compares held Enchantment objects, not holders; the game looks the holder up in its map.
     */
    public int getLevel(Holder<Enchantment> enchantment) {
        for (Map.Entry<Holder<Enchantment>, Integer> entry : enchantments.entrySet())
            if (entry.getKey().value() == enchantment.value()) return entry.getValue();
        return 0;
    }

    public Set<Entry> entrySet() {
        Set<Entry> entries = new java.util.LinkedHashSet<>();
        enchantments.forEach((holder, level) -> entries.add(new Entry(holder, level)));
        return entries;
    }

    /** One enchantment with its level. */
    public record Entry(Holder<Enchantment> getKey, int getIntValue) {
    }

    public int size() { return enchantments.size(); }

    public boolean isEmpty() { return enchantments.isEmpty(); }

    @Override public boolean equals(Object o) { return o instanceof ItemEnchantments e && e.enchantments.equals(enchantments); }

    @Override public int hashCode() { return enchantments.hashCode(); }

    public static class Mutable {
        private final Map<Holder<Enchantment>, Integer> enchantments = new LinkedHashMap<>();

        public Mutable(ItemEnchantments from) { enchantments.putAll(from.enchantments); }

        public void set(Holder<Enchantment> enchantment, int level) {
            enchantment.unwrapKey().ifPresent(key -> SEEN.put(key.location(), enchantment));
            if (level <= 0) enchantments.remove(enchantment); else enchantments.put(enchantment, Math.min(level, 255));
        }

        public void upgrade(Holder<Enchantment> enchantment, int level) {
            if (level > 0) set(enchantment, Math.max(getLevel(enchantment), level));
        }

        public int getLevel(Holder<Enchantment> enchantment) { return enchantments.getOrDefault(enchantment, 0); }

        public ItemEnchantments toImmutable() { return enchantments.isEmpty() ? EMPTY : new ItemEnchantments(new LinkedHashMap<>(enchantments)); }
    }
}
