/*
 * Keeps, for each player UUID, an ordered set of entity type ids, stored as saved data in the
 * overworld and shared through get. toggle flips an id in or out and marks the data dirty so that
 * save writes it. The static helpers look up the player's set and report a change or the whole
 * list as chat messages. load rebuilds the map from the saved tag.
 */
package com.brirera.shincolle.entity.command;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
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

public final class ShipUnattackableLists extends SavedData {
	private static final String NAME = "shincolle_unattackable_lists";
	/**
	 * Insertion-ordered collections, so save order and print order follow the order in which ids
	 * were first added.
	 */
	private final Map<UUID, Set<String>> lists = new LinkedHashMap<>();

	public static ShipUnattackableLists get(MinecraftServer server) {
		// Returns the instance already held by the overworld's data storage under NAME. If there
		// is none, it loads one from disk or creates an empty one.
		return server.overworld().getDataStorage().computeIfAbsent(new Factory<>(ShipUnattackableLists::new, ShipUnattackableLists::load, null), NAME);
	}

	/**
	 * An admiral with no entry gets an empty read-only set, not null, and no entry is created.
	 */
	public Set<String> list(UUID admiral) { return Collections.unmodifiableSet(lists.getOrDefault(admiral, Set.of())); }
	/**
	 * Compares by registry key string, such as "minecraft:zombie", which is the same form that
	 * toggle stores.
	 */
	public boolean contains(UUID admiral, EntityType<?> type) { var list = lists.get(admiral); return list != null && list.contains(BuiltInRegistries.ENTITY_TYPE.getKey(type).toString()); }

	public boolean toggle(UUID admiral, String typeId) {
		// Creates the admiral's set on first use. A set emptied by later toggles stays in the map
		// and is saved as an empty Types list.
		var list = lists.computeIfAbsent(admiral, ignored -> new LinkedHashSet<>());
		boolean added = list.add(typeId);
		// add returns false when the id was already present, so a second toggle of the same id
		// removes it. The result is true only when the id is now listed.
		if (!added) list.remove(typeId);
		// Without the dirty flag the storage would not write this change on the next save.
		setDirty();
		return added;
	}

	public static void toggle(ServerPlayer admiral, EntityType<?> type) {
		ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
		boolean added = get(admiral.server).toggle(admiral.getUUID(), id.toString());
		// Sends, for example, "added" in aqua or "removed" in red, followed by a space and the
		// type's display name in yellow.
		admiral.sendSystemMessage(Component.translatable(added ? "message.shincolle.op_tool.added" : "message.shincolle.op_tool.removed").withStyle(added ? ChatFormatting.AQUA : ChatFormatting.RED).append(Component.literal(" ")).append(type.getDescription().copy().withStyle(ChatFormatting.YELLOW)));
	}

	public static void print(ServerPlayer admiral) {
		Set<String> list = get(admiral.server).list(admiral.getUUID());
		admiral.sendSystemMessage(Component.translatable("message.shincolle.op_tool.list", list.size()).withStyle(ChatFormatting.AQUA));
		// After a header carrying the count, sends one yellow line per stored id, in insertion
		// order.
		list.forEach(type -> admiral.sendSystemMessage(Component.literal(type).withStyle(ChatFormatting.YELLOW)));
	}

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		ListTag all = new ListTag();
		// Each admiral becomes a compound with its UUID under Admiral and its ids as string tags
		// under Types.
		lists.forEach((admiral, list) -> { CompoundTag entry = new CompoundTag(); entry.putUUID("Admiral", admiral); ListTag types = new ListTag(); list.forEach(type -> types.add(StringTag.valueOf(type))); entry.put("Types", types); all.add(entry); });
		tag.put("Lists", all);
		return tag;
	}

	private static ShipUnattackableLists load(CompoundTag tag, HolderLookup.Provider registries) {
		ShipUnattackableLists data = new ShipUnattackableLists();
		// If Lists is missing or holds another element type, getList returns an empty list, so
		// every element reached here is a compound.
		for (Tag element : tag.getList("Lists", Tag.TAG_COMPOUND)) {
			CompoundTag entry = (CompoundTag) element;
			// Skips entries with no UUID instead of failing the whole load.
			if (!entry.hasUUID("Admiral")) continue;
			Set<String> list = new LinkedHashSet<>();
			for (Tag type : entry.getList("Types", Tag.TAG_STRING)) list.add(type.getAsString());
			// If the same UUID appears twice, the later entry replaces the earlier one.
			data.lists.put(entry.getUUID("Admiral"), list);
		}
		return data;
	}
}
