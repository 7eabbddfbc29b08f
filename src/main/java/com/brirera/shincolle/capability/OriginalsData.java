/*
 * Keeps a world-wide registry of unique ships keyed by entity class number, with at most one
 * ownership Entry per class, plus a list of unique ships that are travelling. Each Entry records
 * the owning player, a fallen flag, a return tick, an optional ship snapshot and a released flag.
 * Each Traveller records a block position, faction, downed flag and snapshot. put and remove mark
 * the data dirty themselves, but the map and list returned by entries() and travellers() are live,
 * so edits made through them are not marked here. save and load mirror each other under the
 * "Originals" and "Travellers" keys.
 */
package com.brirera.shincolle.capability;

import com.brirera.shincolle.compat.LegacyNbt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * 世界级独有舰登记表，存于世界存储，随时可查。
 */
public class OriginalsData extends SavedData
{
    public static final String NAME = "shincolle_originals";

    /** 一条独有舰槽 */
    public static class Entry
    {
        public UUID owner;              // 当前水手
        public String ownerName = "";
        public boolean fallen = false;  // 已沉没
        public long returnTick = 0;     // 归来时刻
        public CompoundTag snapshot = null; // 舰娘快照
        public boolean released = false;    // 已释放

        CompoundTag save()
        {
            CompoundTag t = new CompoundTag();
            t.store("Owner", UUIDUtil.CODEC, owner);
            t.putString("OwnerName", ownerName);
            t.putBoolean("Fallen", fallen);
            t.putLong("ReturnTick", returnTick);
            t.putBoolean("Released", released);
            // Snapshot is written only when present, so load leaves it null when the key is
            // absent, the same as a new Entry.
            if (snapshot != null) t.put("Snapshot", snapshot);
            return t;
        }

        static Entry load(CompoundTag t)
        {
            Entry e = new Entry();
            e.owner = t.read("Owner", UUIDUtil.CODEC).orElse(null);
            e.ownerName = t.getStringOr("OwnerName", "");
            e.fallen = t.getBooleanOr("Fallen", false);
            e.returnTick = t.getLongOr("ReturnTick", 0);
            e.released = t.getBooleanOr("Released", false);
            if (t.contains("Snapshot")) e.snapshot = t.getCompound("Snapshot");
            return e;
        }
    }

    /** 一艘旅行中的独有舰 */
    public static class Traveller
    {
        public BlockPos at;
        public int faction;
        public boolean downed;
        public CompoundTag snapshot;

        CompoundTag save()
        {
            CompoundTag t = new CompoundTag();
            // The position is packed into one long with BlockPos.asLong and unpacked with
            // BlockPos.of on load; a missing At reads as 0, which unpacks to the origin.
            t.putLong("At", at.asLong());
            t.putInt("Faction", faction);
            t.putBoolean("Downed", downed);
            t.put("Snapshot", snapshot);
            return t;
        }

        static Traveller load(CompoundTag t)
        {
            Traveller v = new Traveller();
            v.at = BlockPos.of(t.getLongOr("At", 0));
            v.faction = t.getIntOr("Faction", 0);
            v.downed = t.getBooleanOr("Downed", false);
            v.snapshot = t.getCompoundOrEmpty("Snapshot");
            return v;
        }
    }

    /** 以 entityClass 为键：每种独有舰最多一条 */
    private final Map<Integer, Entry> byClass = new TreeMap<>();

    /** 旅行中的独有舰登记册 */
    private final List<Traveller> travellers = new ArrayList<>();

    public static OriginalsData get(MinecraftServer server)
    {
        return server.overworld().getDataStorage().computeIfAbsent(LegacyNbt.savedType(NAME,
                OriginalsData::new, OriginalsData::load, OriginalsData::save));
    }

    public Map<Integer, Entry> entries() { return byClass; }

    public Entry get(int entityClass)
    {
        return byClass.get(entityClass);
    }

    public Entry put(int entityClass, UUID owner, String ownerName)
    {
        // put replaces any existing entry for the class outright, so fallen, returnTick, snapshot
        // and released all go back to their defaults; a null name is stored as an empty string.
        Entry e = new Entry();
        e.owner = owner;
        e.ownerName = ownerName == null ? "" : ownerName;
        byClass.put(entityClass, e);
        setDirty();
        return e;
    }

    public void remove(int entityClass)
    {
        // setDirty fires only when an entry was actually removed.
        if (byClass.remove(entityClass) != null) setDirty();
    }

    public List<Traveller> travellers() { return travellers; }

    /**
     * Counts entries owned by this player that are not released; owner must be non-null because
     * equals is called on it. Example: class 3 owned by A, class 5 owned by A but released, class
     * 7 owned by B gives countOwned(A) = 1.
     */
    public int countOwned(UUID owner)
    {
        int n = 0;
        for (Entry e : byClass.values())
            if (!e.released && owner.equals(e.owner)) n++;
        return n;
    }

    public CompoundTag save(CompoundTag tag)
    {
        ListTag list = new ListTag();
        for (var en : byClass.entrySet())
        {
            CompoundTag t = en.getValue().save();
            // The class number is stored inside each entry's compound as "Class" because a list
            // has no keys; since byClass is a TreeMap, entries are written in ascending class
            // order.
            t.putInt("Class", en.getKey());
            list.add(t);
        }
        tag.put("Originals", list);
        ListTag going = new ListTag();
        for (Traveller v : travellers) going.add(v.save());
        tag.put("Travellers", going);
        return tag;
    }

    public static OriginalsData load(CompoundTag tag)
    {
        OriginalsData data = new OriginalsData();
        ListTag list = tag.getListOrEmpty("Originals");
        for (int i = 0; i < list.size(); i++)
        {
            CompoundTag t = list.getCompoundOrEmpty(i);
            // A missing Class reads as 0, and a later compound with the same class overwrites an
            // earlier one, so one entry per class survives.
            data.byClass.put(t.getIntOr("Class", 0), Entry.load(t));
        }
        ListTag going = tag.getListOrEmpty("Travellers");
        for (int i = 0; i < going.size(); i++)
            data.travellers.add(Traveller.load(going.getCompoundOrEmpty(i)));
        return data;
    }
}
