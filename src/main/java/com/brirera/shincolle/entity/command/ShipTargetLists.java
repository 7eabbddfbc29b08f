/*
 * Keeps, for each admiral UUID, an ordered set of entity type id strings as saved data in the
 * overworld, so one list serves every dimension and survives restarts. The instance toggle flips
 * membership and marks the data dirty. The static toggle used by the pointer staff also tells the
 * player and resends their list, and sync sends a copy of it. save writes one compound per admiral
 * with its UUID and type strings, and load rebuilds the map from that, skipping entries without a
 * UUID.
 */
package com.brirera.shincolle.entity.command;

import com.brirera.shincolle.network.ShinColleNetwork;
import com.brirera.shincolle.network.TargetListMessage;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.saveddata.SavedData;

/** Per-admiral lists of entity type ids toggled with the pointer staff, saved with the overworld. */
public final class ShipTargetLists extends SavedData {
    private static final String NAME = "shincolle_target_lists";
    /**
     * Linked map and set types keep insertion order, so saved and synced lists follow the order in
     * which types were toggled in.
     */
    private final Map<UUID, Set<String>>
            lists = new LinkedHashMap<>();

    public static ShipTargetLists get(MinecraftServer server) {
        // Loads the stored data on first use, or creates an empty instance when none exists; no
        // data fixer type is given.
        return server.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(ShipTargetLists::new, ShipTargetLists::load, null), NAME);
    }

    public Set<String> list(UUID admiral) {
        // An admiral with no entry gets an empty set; the result is a read-only view.
        return Collections.unmodifiableSet(lists.getOrDefault(admiral, Set.of()));
    }

    public boolean contains(UUID admiral, EntityType<?> type) {
        Set<String> list = lists.get(admiral);
        // Compares the type's registry key as a string, the same form toggle stores.
        return list != null
                && list.contains(BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
    }

    /** Adds the type id, or removes it if already present; returns whether it was added. */
    public boolean toggle(UUID admiral, String typeId) {
        // For example, toggling a type id twice first returns true and adds it, then returns false
        // and removes it, leaving an empty set in the map.
        Set<String> list = lists.computeIfAbsent(admiral, key -> new LinkedHashSet<>());
        boolean added = list.add(typeId);
        if (!added) list.remove(typeId);
        // Marked dirty on removal too, so the change is written on the next save.
        setDirty();
        return added;
    }

    public void remove(UUID admiral, String typeId) {
        Set<String> list = lists.get(admiral);
        // Only an actual removal marks the data dirty.
        if (list != null && list.remove(typeId)) setDirty();
    }

    public static void toggle(ServerPlayer admiral, EntityType<?> type) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        boolean added = get(admiral.server).toggle(admiral.getUUID(), id.toString());
        admiral.sendSystemMessage(Component.translatable(added
                        ? "message.shincolle.pointer.target_added"
                        : "message.shincolle.pointer.target_removed")
                .withStyle(added ? ChatFormatting.AQUA : ChatFormatting.RED)
                .append(Component.literal(" "))
                .append(type.getDescription().copy().withStyle(ChatFormatting.YELLOW)));
        sync(admiral);
    }

    public static void sync(ServerPlayer admiral) {
        ShinColleNetwork.sendTo(admiral,
                new TargetListMessage(List.copyOf(get(admiral.server).list(admiral.getUUID()))));
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag all = new ListTag();
        lists.forEach((admiral, list) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Admiral", admiral);
            ListTag types = new ListTag();
            list.forEach(type -> types.add(StringTag.valueOf(type)));
            entry.put("Types", types);
            all.add(entry);
        });
        tag.put("Lists", all);
        return tag;
    }

    private static ShipTargetLists load(CompoundTag tag, HolderLookup.Provider registries) {
        ShipTargetLists data = new ShipTargetLists();
        // A missing or mistyped Lists tag yields an empty list, so load returns empty data.
        for (Tag value : tag.getList("Lists", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) value;
            // Entries without an Admiral UUID are dropped rather than failing the load.
            if (!entry.hasUUID("Admiral")) continue;
            Set<String> list = new LinkedHashSet<>();
            for (Tag type : entry.getList("Types", Tag.TAG_STRING)) {
                list.add(type.getAsString());
            }
            data.lists.put(entry.getUUID("Admiral"), list);
        }
        return data;
    }
}
