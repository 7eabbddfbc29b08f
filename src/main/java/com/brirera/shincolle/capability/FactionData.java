/*
 * Keeps a world-wide record per player UUID of faction, merit, fleet number, rejoin tick and the
 * faction they deserted, stored in the overworld's saved data. Callers fetch the shared instance
 * with the static get(server). They then either read through faction and fleetGen, which leave the
 * map untouched for unknown players, or take a mutable record through get(uuid), which creates one
 * on demand. save flattens the map into an "Admirals" list and load rebuilds it, so both must use
 * the same keys.
 */
package com.brirera.shincolle.capability;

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
 * 世界级阵营数据。
 * 每个水手属于一个阵营、有个人功勋、有舰队编号。
 */
public class FactionData extends SavedData
{
    public static final String NAME = "shincolle_factions";
    /**
     * NONE (-1) means "no faction" and is what faction() returns for a player with no record.
     */
    public static final int NONE = -1;

    /** 个人阵营档案 */
    public static class Admiral
    {
        public int faction = NONE;
        public int merit = 0;             // 个人功勋
        public int fleetGen = 0;          // 舰队编号
        /** 重新加入的时刻 */
        public long rejoinTick = 0;
        /** 离开过的阵营，-1 = 无 */
        public int deserted = -1;
    }

    private final Map<UUID, Admiral> admirals = new HashMap<>();

    public static FactionData get(MinecraftServer server)
    {
        return server.overworld().getDataStorage().computeIfAbsent(LegacyNbt.savedType(NAME,
                FactionData::new, FactionData::load, FactionData::save));
    }

    public Admiral get(UUID uuid)
    {
        // An unknown player gets a fresh record (faction NONE, zero counters) that is stored in
        // the map at once; this method does not call setDirty.
        return admirals.computeIfAbsent(uuid, u -> new Admiral());
    }

    public int faction(UUID uuid)
    {
        Admiral a = admirals.get(uuid);
        // Lookups here never insert, so asking about a stranger leaves the saved map unchanged.
        return a == null ? NONE : a.faction;
    }

    public int fleetGen(UUID uuid)
    {
        Admiral a = admirals.get(uuid);
        return a == null ? 0 : a.fleetGen;
    }

    public CompoundTag save(CompoundTag tag)
    {
        ListTag list = new ListTag();
        for (var en : admirals.entrySet())
        {
            CompoundTag t = new CompoundTag();
            t.store("Admiral", UUIDUtil.CODEC, en.getKey());
            t.putInt("Faction", en.getValue().faction);
            t.putInt("Merit", en.getValue().merit);
            t.putInt("FleetGen", en.getValue().fleetGen);
            t.putLong("Rejoin", en.getValue().rejoinTick);
            t.putInt("Deserted", en.getValue().deserted);
            list.add(t);
        }
        tag.put("Admirals", list);
        return tag;
    }

    public static FactionData load(CompoundTag tag)
    {
        FactionData data = new FactionData();
        ListTag list = tag.getListOrEmpty("Admirals");
        for (int i = 0; i < list.size(); i++)
        {
            CompoundTag t = list.getCompoundOrEmpty(i);
            Admiral a = new Admiral();
            // A missing Faction key reads as 0, unlike the NONE default of a freshly created
            // record.
            a.faction = t.getIntOr("Faction", 0);
            a.merit = t.getIntOr("Merit", 0);
            a.fleetGen = t.getIntOr("FleetGen", 0);
            a.rejoinTick = t.getLongOr("Rejoin", 0);
            // 存档里没有该字段时视为 -1
            a.deserted = t.contains("Deserted") ? t.getIntOr("Deserted", 0) : NONE;
            // The UUID is read with the same codec save writes with; a compound whose Admiral
            // field cannot be read ends up under a null key.
            data.admirals.put(t.read("Admiral", UUIDUtil.CODEC).orElse(null), a);
        }
        return data;
    }
}
