/*
 * Keeps one raid base per player UUID in world saved data: a dimension name, a block position and
 * the tick of the next raid. setBase registers or moves a base and marks the data dirty. get
 * returns null for players without a base, and bases() exposes the live map. save and load mirror
 * each other under "Bases", packing positions into single longs.
 */
package com.brirera.shincolle.capability;

import com.brirera.shincolle.compat.LegacyNbt;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * 世界级深海基地登记表：谁家有基地、在哪个维度的哪里、下次什么时候来犯。
 */
public class RaidData extends SavedData
{
    public static final String NAME = "shincolle_raids";

    public static class Base
    {
        public String dim;
        public BlockPos pos;
        /** 下次来犯的时刻 */
        public long nextRaid;
    }

    private final Map<UUID, Base> bases = new HashMap<>();

    public static RaidData get(MinecraftServer server)
    {
        return server.overworld().getDataStorage().computeIfAbsent(LegacyNbt.savedType(NAME,
                RaidData::new, RaidData::load, RaidData::save));
    }

    public Map<UUID, Base> bases() { return bases; }

    public Base get(UUID admiral)
    {
        return bases.get(admiral);
    }

    /** 登记基地；已有 nextRaid 时沿用。 */
    public Base setBase(UUID admiral, String dim, BlockPos pos, long nextRaid)
    {
        Base b = bases.computeIfAbsent(admiral, k -> new Base());
        b.dim = dim;
        b.pos = pos;
        // A stored positive nextRaid is kept, so re-registering only moves the base. With 12000
        // stored, a call passing 24000 leaves 12000; a new base, whose nextRaid is 0, takes 24000.
        if (b.nextRaid <= 0) b.nextRaid = nextRaid;
        setDirty();
        return b;
    }

    public CompoundTag save(CompoundTag tag)
    {
        ListTag list = new ListTag();
        for (var en : bases.entrySet())
        {
            CompoundTag t = new CompoundTag();
            t.store("Admiral", UUIDUtil.CODEC, en.getKey());
            t.putString("Dim", en.getValue().dim);
            t.putLong("Pos", en.getValue().pos.asLong());
            t.putLong("Next", en.getValue().nextRaid);
            list.add(t);
        }
        tag.put("Bases", list);
        return tag;
    }

    public static RaidData load(CompoundTag tag)
    {
        RaidData data = new RaidData();
        ListTag list = tag.getListOrEmpty("Bases");
        for (int i = 0; i < list.size(); i++)
        {
            CompoundTag t = list.getCompoundOrEmpty(i);
            Base b = new Base();
            // A missing Dim loads as an empty string and a missing Pos as the origin.
            b.dim = t.getStringOr("Dim", "");
            b.pos = BlockPos.of(t.getLongOr("Pos", 0));
            // A missing Next loads as 0, so the next setBase for that player adopts whatever time
            // it is given.
            b.nextRaid = t.getLongOr("Next", 0);
            data.bases.put(t.read("Admiral", UUIDUtil.CODEC).orElse(null), b);
        }
        return data;
    }
}
