/*
 * Tracks, for the whole world, which soldier appearances have been handed out and which soldiers
 * are alive under each player. Look values are reduced with SoldierLook.appearance before storing
 * or testing, so two looks sharing an appearance count as the same face. newLook draws random
 * looks until it finds an unused appearance, then registers it. The add, remove and clear methods
 * keep the per-player sets and mark the data dirty only when something changed. save writes the
 * appearance keys as a long array and each player's soldiers as a UUID list, and load reverses
 * this.
 */
package com.brirera.shincolle.capability;

import com.brirera.shincolle.compat.LegacyNbt;
import com.brirera.shincolle.entity.soldier.SoldierLook;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * 世界级士兵登记：
 * 1) 已用过的外观，每种外观最多出一次；
 * 2) 每位水手名下的在世士兵。
 */
public class SoldierData extends SavedData
{
    public static final String NAME = "shincolle_soldiers";

    /** 外观碰撞时的最多重抽次数，耗尽就用最后一次抽到的。 */
    private static final int TRIES = 200;

    /** 登记的外观键 */
    private final Set<Long> used = new HashSet<>();

    /** 水手 → 在世士兵 */
    private final Map<UUID, Set<UUID>> active = new HashMap<>();

    public static SoldierData get(MinecraftServer server)
    {
        return server.overworld().getDataStorage().computeIfAbsent(LegacyNbt.savedType(NAME,
                SoldierData::new, SoldierData::load, SoldierData::save));
    }

    /** 已登记的外观总数 */
    public int count()
    {
        return used.size();
    }

    public boolean isUsed(long look)
    {
        return used.contains(SoldierLook.appearance(look));
    }

    public void mark(long look)
    {
        // The reduced appearance key is stored, not the raw look, so isUsed must reduce the same
        // way to get a match.
        if (used.add(SoldierLook.appearance(look))) setDirty();
    }

    public int countActive(UUID owner)
    {
        Set<UUID> s = active.get(owner);
        return s == null ? 0 : s.size();
    }

    public void addActive(UUID owner, UUID soldier)
    {
        if (active.computeIfAbsent(owner, k -> new HashSet<>()).add(soldier)) setDirty();
    }

    public void removeActive(UUID owner, UUID soldier)
    {
        Set<UUID> s = active.get(owner);
        // Removing the last soldier leaves an empty set for the owner, which countActive reports
        // as 0; only clearActive drops the owner entirely.
        if (s != null && s.remove(soldier)) setDirty();
    }

    /** 清除水手名下的在世士兵登记。 */
    public void clearActive(UUID owner)
    {
        if (active.remove(owner) != null) setDirty();
    }

    /**
     * 为水手取一张未登记的脸并登记。
     * gender &gt;= 0 时指定性别，否则随机。
     */
    public long newLook(Random rand, int faction, int gender)
    {
        long look = 0;
        // Up to TRIES (200) draws, stopping at the first unused appearance; if all 200 collide,
        // the last draw is still marked and returned, so a face can repeat. A negative gender
        // picks the overload that takes no gender.
        for (int i = 0; i < TRIES; i++)
        {
            look = gender < 0 ? SoldierLook.random(rand, faction)
                    : SoldierLook.random(rand, faction, gender);
            if (!isUsed(look)) break;
        }
        mark(look);
        return look;
    }

    public CompoundTag save(CompoundTag tag)
    {
        long[] arr = new long[used.size()];
        int i = 0;
        // The set already holds reduced appearance keys, so they are written as they are, and load
        // adds them back without reducing them again.
        for (long l : used) arr[i++] = l;
        tag.put("Used", new LongArrayTag(arr));
        ListTag owners = new ListTag();
        for (var en : active.entrySet())
        {
            CompoundTag o = new CompoundTag();
            o.store("Owner", UUIDUtil.CODEC, en.getKey());
            ListTag list = new ListTag();
            for (UUID u : en.getValue())
                list.add(UUIDUtil.CODEC.encodeStart(NbtOps.INSTANCE, u).getOrThrow());
            o.put("Soldiers", list);
            owners.add(o);
        }
        tag.put("Active", owners);
        return tag;
    }

    public static SoldierData load(CompoundTag tag)
    {
        SoldierData data = new SoldierData();
        for (long l : tag.getLongArray("Used").orElse(new long[0])) data.used.add(l);
        ListTag owners = tag.getListOrEmpty("Active");
        for (int i = 0; i < owners.size(); i++)
        {
            CompoundTag o = owners.getCompoundOrEmpty(i);
            Set<UUID> set = new HashSet<>();
            ListTag list = o.getListOrEmpty("Soldiers");
            for (int j = 0; j < list.size(); j++)
                set.add(UUIDUtil.CODEC.parse(NbtOps.INSTANCE, list.get(j)).getOrThrow());
            data.active.put(o.read("Owner", UUIDUtil.CODEC).orElse(null), set);
        }
        return data;
    }
}
