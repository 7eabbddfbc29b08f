/*
 * Keeps each admiral's story progress, keyed by player UUID, as saved data held in the overworld's
 * data storage. Each Story holds a current Mission, an optional held Mission, counters, timestamps
 * and free-form NBT tags. save writes every Story into one "Stories" list, and load rebuilds each
 * one field by field, using defaults for anything absent. Several fields are packed into small int
 * or long arrays on disk, and load accepts each array only at its expected length, so otherwise
 * the Story defaults stay in place. The two recent-mission arrays are pushed together by remember
 * and must keep equal lengths.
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
 * Owns the map of stories. Looking up an admiral through get(UUID) adds an empty Story to the map,
 * and save writes every entry in the map.
 */
public class StoryData extends SavedData {

    /**
     * Key under which this data is registered with the overworld's data storage, passed through
     * LegacyNbt.savedType.
     */
    public static final String NAME = "shincolle_story";
    /** how many recent missions are remembered */
    public static final int RECENT = 6;

    /** One task handed to an admiral; inactive while type is negative. */
    public static class Mission {
        /**
         * A new Mission starts with type -1, so active() is false until a caller sets a
         * non-negative type; every other int starts at 0.
         */
        public int type = -1, x, y, z, faction, count, deaths, emeralds, merit, exp, trust;
        public boolean high;
        /**
         * A new Mission defaults dim to the overworld, but load falls back to an empty string when
         * the Dim key is absent.
         */
        public String dim = "minecraft:overworld", item = "", giver = "", place = "";
        /** type-specific bookkeeping */
        public CompoundTag extra = new CompoundTag();

        public boolean active() { return type >= 0; }

        /**
         * Writes every field under a fixed key, including an inactive type of -1; Mission.load
         * reads back exactly these keys.
         */
        public CompoundTag save() {
            var t = new CompoundTag();
            t.putInt("Type", type);
            t.putInt("X", x); t.putInt("Y", y); t.putInt("Z", z);
            t.putString("Dim", dim); t.putInt("Faction", faction);
            t.putString("Item", item); t.putInt("Count", count);
            t.putInt("Deaths", deaths); t.putInt("Emeralds", emeralds);
            t.putInt("Merit", merit); t.putInt("Exp", exp); t.putInt("Trust", trust);
            t.putBoolean("High", high);
            t.putString("Giver", giver); t.putString("Place", place);
            t.put("Extra", extra);
            return t;
        }

        public static Mission load(CompoundTag t) {
            var m = new Mission();
            // Type is read only when present, so a compound without it yields -1, an inactive
            // mission, rather than the 0 the getter would give, which would count as active. For
            // example, a missing "Mission" or "Held" tag arrives as an empty compound and loads as
            // inactive.
            m.type = t.contains("Type") ? t.getIntOr("Type", 0) : -1;
            m.x = t.getIntOr("X", 0); m.y = t.getIntOr("Y", 0); m.z = t.getIntOr("Z", 0);
            m.dim = t.getStringOr("Dim", "");
            m.faction = t.getIntOr("Faction", 0);
            m.item = t.getStringOr("Item", "");
            m.count = t.getIntOr("Count", 0);
            m.deaths = t.getIntOr("Deaths", 0);
            m.emeralds = t.getIntOr("Emeralds", 0);
            m.merit = t.getIntOr("Merit", 0);
            m.exp = t.getIntOr("Exp", 0);
            m.trust = t.getIntOr("Trust", 0); m.high = t.getBooleanOr("High", false);
            m.giver = t.getStringOr("Giver", ""); m.place = t.getStringOr("Place", "");
            m.extra = t.getCompoundOrEmpty("Extra");
            return m;
        }
    }

    /** Story progress of one admiral. */
    public static class Story {
        /**
         * Never null: a new Story starts with an inactive Mission and load replaces it with
         * whatever Mission.load returns.
         */
        public Mission mission = new Mission();
        public int done;
        public int highDone;
        /**
         * Exactly two slots. load copies at most two stored values and leaves the rest at 0, so a
         * stored [5] becomes {5, 0} and a stored [1, 2, 3] becomes {1, 2}.
         */
        public final int[] trust = new int[2];
        public boolean guided;
        public boolean mate;
        public long lastProgress, nudgeAt;
        public boolean baseAsked;
        public long metAt;
        public int chapter, chapterDone;
        public long waveAt;
        public boolean warned;
        public ListTag ops = new ListTag(); public long opsAt;
        /** types and packed places of the most recent missions, newest first */
        public int[] recentTypes = new int[0];
        /**
         * Entry i pairs with recentTypes[i]; each value is built by place(x, z).
         */
        public long[] recentPlaces = new long[0];
        public long warAt;
        public long calmUntil;
        public long threatUntil;
        public long peaceUntil;
        public int peaceDays;
        public String envoyId = "";
        public long envoyUntil;
        public long envoyAt;
        public int envoyWhy, envoyDays;
        public long unrestAt;
        public long rebelUntil;
        public int rebelX, rebelZ;
        public long avengeUntil;
        public int training;
        public long supplyAt;
        /**
         * trainingAsked starts at -1 and is saved with trainingBase as one two-int array. load
         * restores the pair only from a length-2 array, otherwise -1 and 0 remain.
         */
        public int trainingAsked = -1, trainingBase;
        public long trainingAt;
        public long goTo;
        public String goDim = "", goLabel = "";
        public int goIcon;
        public int avengeX, avengeZ;
        public long eventAt;
        public int ideaTurn, wins;
        public int chainLeft;
        public int baseTask;
        /**
         * Saved with baseTask as the two-int "BaseTask" array, baseTask first. A missing or
         * wrong-length array leaves this at -1.
         */
        public int baseTaskAsked = -1;
        public long baseTaskAt;
        public boolean baseMine;
        public boolean cannon;
        public int strikes;
        public boolean treatyOffered;
        public long offerAt;
        /**
         * Saved with offerAt in the three-long "WarTimes" array, in the order offerAt, realAt,
         * warNext.
         */
        public long realAt, warNext;
        public String realFrom = "", revengeFrom = "";
        public CompoundTag leaderCd = new CompoundTag();
        /** prologue state */
        public int proStep, proSlot = -1, proMode = -1, heroine = -1;
        public boolean proDone, heroineMet, machineVisit;
        /**
         * Stored in "PrologueTimes" in this order. proLanded is the third element and may be
         * absent on load.
         */
        public long proBack, heroineAt, proLanded;
        public ListTag contacts = new ListTag();
        public CompoundTag nemesis = new CompoundTag();
        public CompoundTag captains = new CompoundTag();
        public long nemesisAt;
        public int threatX, threatZ;
        public ListTag pinned = new ListTag();
        public Mission held = new Mission(); // work set aside, saved only while active

        /** Puts a mission in front of the recent list, keeping at most RECENT entries. */
        public void remember(int type, int x, int z) {
            // The length grows by one per call until it reaches RECENT. With six entries already
            // stored, n stays 6: the new entry takes index 0 and the old index 5 falls off. This
            // relies on recentPlaces being at least as long as recentTypes, which load enforces by
            // clearing mismatched arrays.
            int n = Math.min(RECENT, recentTypes.length + 1);
            int[] t = new int[n];
            long[] pl = new long[n];
            t[0] = type;
            pl[0] = place(x, z);
            // Shifts older entries one place to the right, so the newest stays first.
            for (int i = 1; i < n; i++) {
                t[i] = recentTypes[i - 1];
                pl[i] = recentPlaces[i - 1];
            }
            // Both fields get new arrays, so an array a caller read earlier keeps the old
            // contents.
            recentTypes = t;
            recentPlaces = pl;
        }

        /** packs x into the high and z into the low 32 bits */
        public static long place(int x, int z) {
            // Shift binds tighter than &, and & tighter than ^, so z is masked before the xor.
            // Masking matters because a negative int z would sign-extend and flip x's bits: for x
            // = 1 and z = -1 the result is 0x00000001FFFFFFFF. (int) (v >> 32) recovers x and
            // (int) v recovers z.
            return (long) x << 32 ^ z & 0xffffffffL;
        }
    }

    /**
     * One Story per admiral UUID, filled by load and by get(UUID).
     */
    private final Map<UUID, Story> stories = new HashMap<>();

    /**
     * computeIfAbsent returns the instance already in the overworld's data storage, or builds one
     * from the factories given to LegacyNbt.savedType, so repeated calls on one server share the
     * same StoryData.
     */
    public static StoryData get(MinecraftServer server) {
        return server.overworld().getDataStorage()
            .computeIfAbsent(LegacyNbt.savedType(NAME, StoryData::new, StoryData::load, StoryData::save));
    }

    /**
     * Never returns null: an unknown UUID gets a fresh Story that stays in the map.
     */
    public Story get(UUID uuid) { return stories.computeIfAbsent(uuid, k -> new Story()); }

    /** everyone with a story */
    public Map<UUID, Story> all() { return stories; }

    /**
     * Writes one compound per admiral into "Stories", with the UUID encoded through
     * UUIDUtil.CODEC. Nemesis, Captains and LeaderCd are written only when non-empty, and Held
     * only when active. load reads each of these with an empty or inactive default, so leaving
     * them out round-trips to the same state.
     */
    public CompoundTag save(CompoundTag tag) {
        ListTag list = new ListTag();
        for (var en : stories.entrySet()) {
            var   s = en.getValue();
            var t = new CompoundTag();
            t.store("Admiral", UUIDUtil.CODEC, en.getKey());
            t.put("Mission", s.mission.save());
            t.putInt("Done", s.done);
            t.putInt("HighDone", s.highDone);
            t.putIntArray("Trust", s.trust);
            t.putBoolean("Guided", s.guided);
            t.putBoolean("Mate", s.mate);
            t.putLong("LastProgress", s.lastProgress);
            t.putLong("NudgeAt", s.nudgeAt);
            t.putBoolean("BaseAsked", s.baseAsked);
            t.putLong("MetAt", s.metAt);
            t.putInt("Chapter", s.chapter); t.putInt("ChapterDone", s.chapterDone);
            t.putLong("WaveAt", s.waveAt); t.putBoolean("Warned", s.warned);
            t.put("Ops", s.ops);
            t.putLong("OpsAt", s.opsAt);
            t.putIntArray("RecentTypes", s.recentTypes);
            t.putLong("WarAt", s.warAt);
            t.putLong("CalmUntil", s.calmUntil);
            t.putLong("ThreatUntil", s.threatUntil);
            t.putLong("PeaceUntil", s.peaceUntil); t.putInt("PeaceDays", s.peaceDays);
            t.putString("EnvoyId", s.envoyId); t.putLong("EnvoyUntil", s.envoyUntil);
            t.putLong("EnvoyAt", s.envoyAt);
            t.putInt("EnvoyWhy", s.envoyWhy); t.putInt("EnvoyDays", s.envoyDays);
            t.putLong("UnrestAt", s.unrestAt);
            t.putLong("RebelUntil", s.rebelUntil); t.putInt("RebelX", s.rebelX); t.putInt("RebelZ", s.rebelZ);
            t.putLong("AvengeUntil", s.avengeUntil);
            t.putInt("Training", s.training);
            t.putLong("SupplyAt", s.supplyAt);
            // The order matters: load takes index 0 as trainingAsked and index 1 as trainingBase.
            t.putIntArray("TrainingAsked", new int[] { s.trainingAsked, s.trainingBase });
            t.putLong("TrainingAt", s.trainingAt);
            t.putLong("GoTo", s.goTo); t.putString("GoDim", s.goDim);
            t.putString("GoLabel", s.goLabel); t.putInt("GoIcon", s.goIcon);
            t.putInt("AvengeX", s.avengeX); t.putInt("AvengeZ", s.avengeZ);
            if (!s.nemesis.isEmpty()) t.put("Nemesis", s.nemesis);
            if (!s.captains.isEmpty()) t.put("Captains", s.captains);
            t.putLong("NemesisAt", s.nemesisAt);
            t.putLong("EventAt", s.eventAt);
            t.putInt("IdeaTurn", s.ideaTurn);
            t.putInt("Wins", s.wins);
            t.putInt("ChainLeft", s.chainLeft);
            // baseTask goes first and baseTaskAsked second, matching the unpacking in load.
            t.putIntArray("BaseTask", new int[] { s.baseTask, s.baseTaskAsked });
            t.putLong("BaseTaskAt", s.baseTaskAt);
            t.putBoolean("BaseMine", s.baseMine);
            t.putBoolean("Cannon", s.cannon);
            t.putInt("Strikes", s.strikes);
            t.putBoolean("TreatyOffered", s.treatyOffered);
            // load assigns these three only from an array of exactly three longs, in this order.
            t.putLongArray("WarTimes", new long[] { s.offerAt, s.realAt, s.warNext });
            t.putString("RealFrom", s.realFrom); t.putString("RevengeFrom", s.revengeFrom);
            if (!s.leaderCd.isEmpty()) t.put("LeaderCd", s.leaderCd);
            // load restores these four only from a length-4 array; otherwise proSlot, proMode and
            // heroine keep their -1 defaults.
            t.putIntArray("Prologue", new int[] { s.proStep, s.proSlot, s.proMode, s.heroine });
            t.putLongArray("PrologueTimes", new long[] { s.proBack, s.heroineAt, s.proLanded });
            t.putBoolean("PrologueDone", s.proDone); t.putBoolean("HeroineMet", s.heroineMet);
            t.putBoolean("MachineVisit", s.machineVisit);
            t.put("Contacts", s.contacts);
            t.putInt("ThreatX", s.threatX); t.putInt("ThreatZ", s.threatZ);
            t.put("Pinned", s.pinned);
            // An inactive held mission is not written, and load then keeps the new Story's own
            // inactive Mission.
            if (s.held.active()) t.put("Held", s.held.save());
            t.putLongArray("RecentPlaces", s.recentPlaces);
            list.add(t);
        }
        tag.put("Stories", list);
        return tag;
    }

    /**
     * Builds a fresh StoryData. A missing "Stories" list gives an empty map.
     */
    public static StoryData load(CompoundTag tag) {
        var d = new StoryData();
        ListTag list = tag.getListOrEmpty("Stories");
        for (int i = 0; i < list.size(); i++) {
            // An entry that is not a compound reads as an empty compound and yields a Story of
            // defaults.
            var t = list.getCompoundOrEmpty(i);
            var s = new Story();
            s.mission = Mission.load(t.getCompoundOrEmpty("Mission"));
            s.done = t.getIntOr("Done", 0);
            s.highDone = t.getIntOr("HighDone", 0);
            int[] tr = t.getIntArray("Trust").orElse(new int[0]);
            for (int k = 0; k < Math.min(2, tr.length); k++) s.trust[k] = tr[k];
            s.guided = t.getBooleanOr("Guided", false);
            s.mate = t.getBooleanOr("Mate", false);
            s.lastProgress = t.getLongOr("LastProgress", 0);
            s.nudgeAt = t.getLongOr("NudgeAt", 0);
            s.baseAsked = t.getBooleanOr("BaseAsked", false);
            s.metAt = t.getLongOr("MetAt", 0);
            s.chapter = t.getIntOr("Chapter", 0); s.chapterDone = t.getIntOr("ChapterDone", 0);
            s.waveAt = t.getLongOr("WaveAt", 0); s.warned = t.getBooleanOr("Warned", false);
            s.ops = t.getListOrEmpty("Ops");
            s.opsAt = t.getLongOr("OpsAt", 0);
            s.recentTypes = t.getIntArray("RecentTypes").orElse(new int[0]);
            s.warAt = t.getLongOr("WarAt", 0);
            s.calmUntil = t.getLongOr("CalmUntil", 0);
            s.threatUntil = t.getLongOr("ThreatUntil", 0);
            s.peaceUntil = t.getLongOr("PeaceUntil", 0); s.peaceDays = t.getIntOr("PeaceDays", 0);
            s.envoyId = t.getStringOr("EnvoyId", ""); s.envoyUntil = t.getLongOr("EnvoyUntil", 0);
            s.envoyAt = t.getLongOr("EnvoyAt", 0);
            s.envoyWhy = t.getIntOr("EnvoyWhy", 0); s.envoyDays = t.getIntOr("EnvoyDays", 0);
            s.unrestAt = t.getLongOr("UnrestAt", 0);
            s.rebelUntil = t.getLongOr("RebelUntil", 0);
            s.rebelX = t.getIntOr("RebelX", 0); s.rebelZ = t.getIntOr("RebelZ", 0);
            s.avengeUntil = t.getLongOr("AvengeUntil", 0);
            s.training = t.getIntOr("Training", 0);
            s.supplyAt = t.getLongOr("SupplyAt", 0);
            int[] ta = t.getIntArray("TrainingAsked").orElse(new int[0]);
            // Any length other than 2 leaves both fields at their Story defaults.
            if (ta.length == 2) { s.trainingAsked = ta[0]; s.trainingBase = ta[1]; }
            s.trainingAt = t.getLongOr("TrainingAt", 0);
            s.goTo = t.getLongOr("GoTo", 0); s.goDim = t.getStringOr("GoDim", "");
            s.goLabel = t.getStringOr("GoLabel", ""); s.goIcon = t.getIntOr("GoIcon", 0);
            s.avengeX = t.getIntOr("AvengeX", 0); s.avengeZ = t.getIntOr("AvengeZ", 0);
            s.nemesis = t.getCompoundOrEmpty("Nemesis");
            s.captains = t.getCompoundOrEmpty("Captains");
            s.nemesisAt = t.getLongOr("NemesisAt", 0);
            s.eventAt = t.getLongOr("EventAt", 0);
            s.ideaTurn = t.getIntOr("IdeaTurn", 0);
            s.wins = t.getIntOr("Wins", 0);
            s.chainLeft = t.getIntOr("ChainLeft", 0);
            int[] bt = t.getIntArray("BaseTask").orElse(new int[0]);
            if (bt.length == 2) { s.baseTask = bt[0]; s.baseTaskAsked = bt[1]; }
            s.baseTaskAt = t.getLongOr("BaseTaskAt", 0);
            s.baseMine = t.getBooleanOr("BaseMine", false);
            s.cannon = t.getBooleanOr("Cannon", false);
            s.strikes = t.getIntOr("Strikes", 0);
            s.treatyOffered = t.getBooleanOr("TreatyOffered", false);
            long[] wt = t.getLongArray("WarTimes").orElse(new long[0]);
            if (wt.length == 3) { s.offerAt = wt[0]; s.realAt = wt[1]; s.warNext = wt[2]; }
            s.realFrom = t.getStringOr("RealFrom", ""); s.revengeFrom = t.getStringOr("RevengeFrom", "");
            s.leaderCd = t.getCompoundOrEmpty("LeaderCd");
            int[] pro = t.getIntArray("Prologue").orElse(new int[0]);
            if (pro.length == 4) { s.proStep = pro[0]; s.proSlot = pro[1]; s.proMode = pro[2]; s.heroine = pro[3]; }
            long[] pt = t.getLongArray("PrologueTimes").orElse(new long[0]);
            // A two-element array sets proBack and heroineAt and leaves proLanded at 0; three
            // elements set all three.
            if (pt.length >= 2) { s.proBack = pt[0]; s.heroineAt = pt[1]; }
            if (pt.length >= 3) s.proLanded = pt[2];
            s.proDone = t.getBooleanOr("PrologueDone", false);
            s.heroineMet = t.getBooleanOr("HeroineMet", false);
            s.machineVisit = t.getBooleanOr("MachineVisit", false);
            s.contacts = t.getListOrEmpty("Contacts");
            s.threatX = t.getIntOr("ThreatX", 0); s.threatZ = t.getIntOr("ThreatZ", 0);
            s.pinned = t.getListOrEmpty("Pinned");
            if (t.contains("Held")) s.held = Mission.load(t.getCompoundOrEmpty("Held"));
            // Read after RecentTypes so the two lengths can be compared. Three stored types with
            // no places, for example, leaves both arrays empty, which keeps the index pairing that
            // remember relies on.
            s.recentPlaces = t.getLongArray("RecentPlaces").orElse(new long[0]);
            if (s.recentPlaces.length != s.recentTypes.length) { // mismatched lists are dropped together
                s.recentTypes = new int[0];
                s.recentPlaces = new long[0];
            }
            // Entries are keyed by the decoded Admiral UUID, so a later entry with the same UUID
            // replaces an earlier one in the map.
            d.stories.put(t.read("Admiral", UUIDUtil.CODEC).orElse(null), s);
        }
        return d;
    }
}
