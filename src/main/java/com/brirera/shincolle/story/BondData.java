/*
 * Keeps one Bond per admiral UUID in overworld saved data, stored as a Bonds list whose entries
 * carry their Admiral key. get(server) loads or creates the store, get(UUID) only reads, and
 * getOrCreate marks the store dirty and adds an empty Bond when none exists. Some Bond fields are
 * runtime counters and flags that save leaves out, so they return to their defaults after a
 * reload.
 */
package com.brirera.shincolle.story;

import com.brirera.shincolle.compat.LegacyNbt;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Each admiral's bond record with a shipgirl, kept as saved data on the
 * overworld.
 */
public class BondData extends SavedData {

    public static final String NAME = "shincolle_bond";

    public static class Bond {
        /** The ship entity last seen (null = none). */
        public UUID entity;
        public boolean stored;
        /** Saved snapshot of the ship. */
        public CompoundTag snapshot = new CompoundTag();
        public long backAt;
        /** Not saved. */
        public long cooldown;
        public String name = "";
        public boolean feed;
        /**
         * Four values, each clamped to 0..3 when loaded.
         */
        public int[] up = new int[4];
        public int told;
        /** Counters for time spent out of ammo / grudge; not saved. */
        public int dryAmmo;
        public int dryGrudge;
        /** Whether the ammo / grudge warning was already given; not saved. */
        public boolean warnedAmmo;
        public boolean warnedGrudge;

        /**
         * Entity is written only when set; cooldown, the dry counters and the warned flags are
         * left out.
         */
        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            if (entity != null) {
                t.store("Entity", UUIDUtil.CODEC, entity);
            }
            t.putBoolean("Stored", stored);
            t.put("Snapshot", snapshot);
            t.putLong("BackAt", backAt);
            t.putString("Name", name);
            t.putBoolean("Feed", feed);
            t.putIntArray("Up", up);
            t.putInt("Told", told);
            return t;
        }

        static Bond load(CompoundTag t) {
            Bond b = new Bond();
            // Entity is read only when present, so a missing key leaves it null.
            if (t.read("Entity", UUIDUtil.CODEC).isPresent()) {
                b.entity = t.read("Entity", UUIDUtil.CODEC).orElse(null);
            }
            b.stored = t.getBooleanOr("Stored", false);
            b.snapshot = t.getCompoundOrEmpty("Snapshot");
            b.backAt = t.getLongOr("BackAt", 0L);
            b.name = t.getStringOr("Name", "");
            b.feed = t.getBooleanOr("Feed", false);
            // A missing array counts as empty, and only the first four values are copied, each
            // clamped to 0..3. Example: a saved {5, -1} loads as {3, 0, 0, 0}.
            int[] up = t.getIntArray("Up").orElse(new int[0]);
            for (int i = 0; i < Math.min(up.length, b.up.length); i++) {
                b.up[i] = Math.max(0, Math.min(3, up[i]));
            }
            b.told = t.getIntOr("Told", 0);
            return b;
        }
    }

    private final Map<UUID, Bond> bonds = new HashMap<>();

    /**
     * Loads the store from the overworld's data storage or creates an empty one, through
     * LegacyNbt.savedType with the constructor, load and save below.
     */
    public static BondData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                LegacyNbt.savedType(NAME, BondData::new, BondData::load, BondData::save));
    }

    /** Read-only: never creates a record. */
    public Bond get(UUID admiral) {
        return this.bonds.get(admiral);
    }

    /**
     * Marks the store dirty on every call, even when the bond already exists, so a caller that
     * edits the returned Bond has it saved.
     */
    public Bond getOrCreate(UUID admiral) {
        this.setDirty();
        return this.bonds.computeIfAbsent(admiral, k -> new Bond());
    }

    /**
     * Returns the live map itself; changes made through it are not marked dirty here.
     */
    public Map<UUID, Bond> all() {
        return this.bonds;
    }

    /**
     * Each bond is written with its admiral UUID under Admiral, because the map key is not part of
     * Bond.save.
     */
    public CompoundTag save(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Map.Entry<UUID, Bond> e : this.bonds.entrySet()) {
            CompoundTag t = e.getValue().save();
            t.store("Admiral", UUIDUtil.CODEC, e.getKey());
            list.add(t);
        }
        tag.put("Bonds", list);
        return tag;
    }

    public static BondData load(CompoundTag tag) {
        BondData data = new BondData();
        // A missing list loads as an empty store.
        ListTag list = tag.getListOrEmpty("Bonds");
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompoundOrEmpty(i);
            UUID admiral = t.read("Admiral", UUIDUtil.CODEC).orElse(null);
            data.bonds.put(admiral, Bond.load(t));
        }
        return data;
    }
}
