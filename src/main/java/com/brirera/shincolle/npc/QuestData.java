/*
 * Holds each admiral's quest book, saved as world data in the overworld's data storage under NAME.
 * Each book keeps its active quests, two reputation values and a set of lab ids. The get(server)
 * method loads or creates the shared instance, and get(uuid) returns a player's book, creating it
 * on first use. save and load turn the books into NBT and back, with every missing key falling
 * back to an empty or zero value.
 */
package com.brirera.shincolle.npc;

import com.brirera.shincolle.compat.LegacyNbt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-admiral quest book: active quests, faction reputation and labs.
 * Saved under the key "shincolle_quests".
 */
public class QuestData extends SavedData {

    public static final String NAME = "shincolle_quests";

    /**
     * A quest is a mutable record of plain fields. It is saved with one NBT key per field.
     */
    public static class Quest {
        public String tpl = "";      // template id
        public String target = "";
        public int count;
        public int progress;
        public int faction;          // faction receiving the reputation
        public String offerKey = ""; // lang key of the offer text
        public int areaX, areaZ, radius; // quest area centre and radius
        /**
         * The reward amounts; every one of them is saved and loaded.
         */
        public int emeralds, merit, exp, resonite;

        public CompoundTag save() {
            var t = new CompoundTag();
            t.putString("Tpl", tpl);
            t.putString("Target", target);
            t.putInt("Count", count);
            t.putInt("Progress", progress);
            t.putInt("Faction", faction);
            t.putString("Offer", offerKey);
            t.putInt("AreaX", areaX);
            t.putInt("AreaZ", areaZ);
            t.putInt("Radius", radius);
            t.putInt("Emeralds", emeralds);
            t.putInt("Merit", merit);
            t.putInt("Exp", exp);
            t.putInt("Resonite", resonite);
            return t;
        }

        /**
         * Each read falls back to "" or 0, so a tag missing a key still loads, with that field
         * left at its default.
         */
        public static Quest load(CompoundTag t) {
            var q = new Quest();
            q.tpl = t.getStringOr("Tpl", "");
            q.target = t.getStringOr("Target", "");
            q.count = t.getIntOr("Count", 0);
            q.progress = t.getIntOr("Progress", 0);
            q.faction = t.getIntOr("Faction", 0);
            q.offerKey = t.getStringOr("Offer", "");
            q.areaX = t.getIntOr("AreaX", 0);
            q.areaZ = t.getIntOr("AreaZ", 0);
            q.radius = t.getIntOr("Radius", 0);
            q.emeralds = t.getIntOr("Emeralds", 0);
            q.merit = t.getIntOr("Merit", 0);
            q.exp = t.getIntOr("Exp", 0);
            q.resonite = t.getIntOr("Resonite", 0);
            return q;
        }
    }

    public static class Book {
        public final List<Quest> active = new ArrayList<>();
        /**
         * Indexed by faction 0 and 1; load copies at most two stored values into this array.
         */
        public final int[] rep = new int[2];
        /**
         * A HashSet, so duplicate ids are kept only once and the saved order is not fixed.
         */
        public final Set<Long> labs = new HashSet<>();
    }

    private final Map<UUID, Book> books = new HashMap<>();

    public static QuestData get(MinecraftServer server) {
        // The data is kept in the overworld's storage, so every dimension shares the same
        // instance. QuestData::new is used when nothing has been saved yet.
        return server.overworld().getDataStorage().computeIfAbsent(
                LegacyNbt.savedType(NAME, QuestData::new, QuestData::load, QuestData::save));
    }

    public Book get(UUID uuid) {
        // An unknown UUID gets a new empty book that is kept in the map, so this method never
        // returns null.
        return books.computeIfAbsent(uuid, k -> new Book());
    }

    public CompoundTag save(CompoundTag tag) {
        ListTag list = new ListTag();
        for (var en : books.entrySet()) {
            var t = new CompoundTag();
            // Each book is written as one compound holding Admiral, Rep, Labs and Active, and load
            // reads those same keys back.
            t.store("Admiral", UUIDUtil.CODEC, en.getKey());
            t.putIntArray("Rep", en.getValue().rep);
            t.putLongArray("Labs", en.getValue().labs.stream().mapToLong(Long::longValue).toArray());
            ListTag qs = new ListTag();
            for (Quest q : en.getValue().active) qs.add(q.save());
            t.put("Active", qs);
            list.add(t);
        }
        tag.put("Books", list);
        return tag;
    }

    public static QuestData load(CompoundTag tag) {
        var d = new QuestData();
        ListTag list = tag.getListOrEmpty("Books");
        for (int i = 0; i < list.size(); i++) {
            var t = list.getCompoundOrEmpty(i);
            var b = new Book();
            int[] rep = t.getIntArray("Rep").orElse(new int[0]);
            // Only the first two stored values are copied. A stored [5] gives rep[0]=5 and
            // rep[1]=0, and any values past the second are dropped.
            for (int k = 0; k < Math.min(rep.length, 2); k++) b.rep[k] = rep[k];
            for (long l : t.getLongArray("Labs").orElse(new long[0])) b.labs.add(l);
            ListTag qs = t.getListOrEmpty("Active");
            // Quests are added back in their list order, so the order of active quests stays the
            // same across a save and load.
            for (int k = 0; k < qs.size(); k++) b.active.add(Quest.load(qs.getCompoundOrEmpty(k)));
            d.books.put(t.read("Admiral", UUIDUtil.CODEC).orElse(null), b);
        }
        return d;
    }
}
