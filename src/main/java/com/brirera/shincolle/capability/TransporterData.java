/*
 * Records each player's transporter machines world-wide. Each Machine holds a dimension name,
 * block position, level and a list of Capsules, and each Capsule holds a ship snapshot, name,
 * class and original flag. Machines are grouped by owner UUID: of(owner) hands out the live list,
 * at(dim, pos) finds a machine by location, and add and remove change the registry and mark it
 * dirty. save flattens every owner's machines into one "Machines" list with the owner stored in
 * each entry, and load regroups them through of().
 */
package com.brirera.shincolle.capability;

import com.brirera.shincolle.compat.LegacyNbt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * 世界级运输机登记表：每台机器的维度、所在方块、等级与货箱。
 */
public class TransporterData extends SavedData
{
    public static final String NAME = "shincolle_transporters";

    public static class Capsule
    {
        public CompoundTag snapshot = new CompoundTag();
        public String name = "";
        public int shipClass;
        public boolean original;
        /** 仅内存，不写入存档。 */
        public transient boolean pending;

        /**
         * save writes no pending flag, so every capsule loaded from disk starts with pending
         * false.
         */
        CompoundTag save()
        {
            CompoundTag t = new CompoundTag();
            t.put("Data", snapshot);
            t.putString("Name", name);
            t.putInt("Class", shipClass);
            t.putBoolean("Original", original);
            return t;
        }

        static Capsule load(CompoundTag t)
        {
            Capsule c = new Capsule();
            c.snapshot = t.getCompoundOrEmpty("Data");
            c.name = t.getStringOr("Name", "");
            c.shipClass = t.getIntOr("Class", 0);
            c.original = t.getBooleanOr("Original", false);
            return c;
        }
    }

    public static class Machine
    {
        public String dim = "minecraft:overworld";
        public BlockPos pos = BlockPos.ZERO;
        public int level = 1;
        public final List<Capsule> capsules = new ArrayList<>();

        CompoundTag save()
        {
            CompoundTag t = new CompoundTag();
            t.putString("Dim", dim);
            t.putLong("Pos", pos.asLong());
            t.putInt("Level", level);
            ListTag l = new ListTag();
            for (Capsule c : capsules) l.add(c.save());
            t.put("Capsules", l);
            return t;
        }

        static Machine load(CompoundTag t)
        {
            Machine m = new Machine();
            // A missing Dim loads as an empty string rather than the overworld default.
            m.dim = t.getStringOr("Dim", "");
            m.pos = BlockPos.of(t.getLongOr("Pos", 0));
            // Level is clamped to at least 1, so a missing or zero Level becomes 1.
            m.level = Math.max(1, t.getIntOr("Level", 0));
            ListTag l = t.getListOrEmpty("Capsules");
            for (int i = 0; i < l.size(); i++) m.capsules.add(Capsule.load(l.getCompoundOrEmpty(i)));
            return m;
        }
    }

    /** 水手名下的机器 */
    private final Map<UUID, List<Machine>> machines = new HashMap<>();

    public static TransporterData get(MinecraftServer server)
    {
        return server.overworld().getDataStorage().computeIfAbsent(LegacyNbt.savedType(NAME,
                TransporterData::new, TransporterData::load, TransporterData::save));
    }

    /** 水手名下的机器列表，可直接改写。 */
    public List<Machine> of(UUID owner)
    {
        // Even a plain lookup creates and keeps an empty list for an unknown owner without marking
        // the data dirty; edits to the returned list are not marked here either.
        return machines.computeIfAbsent(owner, k -> new ArrayList<>());
    }

    /** 按方块位置查找机器及其登记人 */
    public Map.Entry<UUID, Machine> at(String dim, BlockPos pos)
    {
        // Scans every owner's machines, matching the dimension by string and the position by
        // value, and returns the first match with its owner, or null when none matches.
        for (var en : machines.entrySet())
            for (Machine m : en.getValue())
                if (m.dim.equals(dim) && m.pos.equals(pos)) return Map.entry(en.getKey(), m);
        return null;
    }

    public Machine add(UUID owner, String dim, BlockPos pos, int level)
    {
        Machine m = new Machine();
        m.dim = dim;
        m.pos = pos;
        m.level = level;
        // add does not check whether a machine already sits at the same dimension and position.
        of(owner).add(m);
        setDirty();
        return m;
    }

    public void remove(UUID owner, Machine m)
    {
        List<Machine> l = machines.get(owner);
        // List.remove relies on equals, which Machine does not override here, so the exact
        // instance must be passed, such as one returned by at or add; the data is marked dirty
        // even if nothing was removed.
        if (l != null) l.remove(m);
        setDirty();
    }

    public CompoundTag save(CompoundTag tag)
    {
        ListTag list = new ListTag();
        for (var en : machines.entrySet())
            for (Machine m : en.getValue())
            {
                CompoundTag t = m.save();
                // The owner goes into each machine's compound so load can regroup the flat list;
                // machines keep their order within each owner.
                t.store("Owner", UUIDUtil.CODEC, en.getKey());
                list.add(t);
            }
        tag.put("Machines", list);
        return tag;
    }

    public static TransporterData load(CompoundTag tag)
    {
        TransporterData data = new TransporterData();
        ListTag list = tag.getListOrEmpty("Machines");
        for (int i = 0; i < list.size(); i++)
        {
            CompoundTag t = list.getCompoundOrEmpty(i);
            // A missing or unreadable Owner files the machine under a null key through of(null).
            data.of(t.read("Owner", UUIDUtil.CODEC).orElse(null)).add(Machine.load(t));
        }
        return data;
    }
}
