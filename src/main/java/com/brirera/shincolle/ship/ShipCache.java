/*
 * Keeps a save-backed map from ship UUID to a snapshot of an owned ship, stored once per server in
 * the overworld's data storage under NAME. record captures a live server-side ship's full NBT with
 * its type, dimension, position, owner, name and level, replacing any earlier entry for the same
 * UUID and marking the data dirty so the game writes it out; remove marks it dirty too when
 * something was deleted. save and load convert the map to and from a "Ships" list of compound
 * tags, and Entry handles each element.
 */
package com.brirera.shincolle.ship;

import com.brirera.shincolle.entity.PlayableShipEntity;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.saveddata.SavedData;

/** Persistent registry of owned ships. */
public final class ShipCache extends SavedData {
	public static final String NAME = "shincolle_ship_cache";

	/**
	 * One stored ship: type and dimension are registry id strings, position is packed with
	 * BlockPos.asLong, and owner may be null.
	 */
	public record Entry(UUID id, String type, CompoundTag data, String dimension,
			BlockPos position, UUID owner, String name, int level) {
		CompoundTag save() {
			CompoundTag tag = new CompoundTag();
			tag.putUUID("Id", this.id);
			tag.putString("Type", this.type);
			tag.put("Data", this.data);
			tag.putString("Dimension", this.dimension);
			tag.putLong("Pos", this.position.asLong());
			// Owner is written only when present, so load restores a missing key as null.
			if (this.owner != null) tag.putUUID("Owner", this.owner);
			tag.putString("Name", this.name);
			tag.putInt("Level", this.level);
			return tag;
		}

		static Entry load(CompoundTag tag) {
			return new Entry(tag.getUUID("Id"), tag.getString("Type"), tag.getCompound("Data"),
					tag.getString("Dimension"), BlockPos.of(tag.getLong("Pos")),
					tag.hasUUID("Owner") ? tag.getUUID("Owner") : null, tag.getString("Name"),
					tag.getInt("Level"));
		}
	}

	/**
	 * LinkedHashMap keeps insertion order, so save writes ships in the order they were first
	 * recorded; re-recording an existing UUID keeps its original place.
	 */
	private final Map<UUID, Entry> entries = new LinkedHashMap<>();
	public static ShipCache get(MinecraftServer server) {
		// computeIfAbsent loads the saved cache or creates an empty one on first use; using
		// overworld storage makes it one shared instance whatever dimension a ship is in.
		return server.overworld().getDataStorage().computeIfAbsent(new SavedData.Factory<>(
				ShipCache::new, ShipCache::load, null), NAME);
	}

	private static ShipCache load(CompoundTag tag, HolderLookup.Provider provider) {
		ShipCache cache = new ShipCache();
		// Entries sharing an Id overwrite each other, so the last one in the list wins.
		for (Tag value : tag.getList("Ships", Tag.TAG_COMPOUND)) {
			Entry entry = Entry.load((CompoundTag) value);
			cache.entries.put(entry.id, entry);
		}
		return cache;
	}

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
		ListTag ships = new ListTag();
		for (Entry entry : this.entries.values()) ships.add(entry.save());
		tag.put("Ships", ships);
		return tag;
	}

	public void record(PlayableShipEntity ship) {
		// Client copies, removed or dead ships, unowned ships and Enemy variants are skipped, so
		// only owned, live, server-side ships reach the cache.
		if (ship.level().isClientSide() || ship.isRemoved() || !ship.isAlive()
				|| ship.getOwnerUUID() == null || ship instanceof Enemy) return;
		CompoundTag data = new CompoundTag();
		ship.saveWithoutId(data);
		this.entries.put(ship.getUUID(), new Entry(ship.getUUID(),
				BuiltInRegistries.ENTITY_TYPE.getKey(ship.getType()).toString(), data,
				ship.level().dimension().location().toString(), ship.blockPosition(),
				ship.getOwnerUUID(), ship.getName().getString(), ship.getShipLevel()));
		setDirty();
	}

	public Optional<Entry> find(UUID id) {
		return Optional.ofNullable(this.entries.get(id));
	}

	public boolean remove(UUID id) {
		boolean removed = this.entries.remove(id) != null;
		if (removed) setDirty();
		return removed;
	}

	/**
	 * Returns the map's live values view rather than a copy; removing through it does not call
	 * setDirty.
	 */
	public Collection<Entry> all() {
		return this.entries.values();
	}
}
