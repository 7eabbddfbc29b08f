package com.brirera.shincolle.story;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The per-site run state, stored in an overworld {@link SavedData}: defeated sites,
 * project progress, taken sites, rebellions, rest times and the lit and flooded marks.
 * Every site is keyed by its x,z position.
 */
public class SiteState extends SavedData {

    /**
     * Storage name of this data.
     */
    public static final String NAME = "shincolle_sites";

    /** key → defeat time of every defeated site */
    private final Map<Long, Long> defeated = new HashMap<>();
    /** key → three-int project progress of a site */
    private final Map<Long, int[]> projects = new HashMap<>();
    /** key → {faction, time, wreckWaits (0, 1, or 2 for a held-later take), y, kindIndex} */
    private final Map<Long, long[]> taken = new HashMap<>();
    /** key → {x, z, y, kindIndex, faction, until} */
    private final Map<Long, long[]> rebels = new HashMap<>();
    /** site key → the game-time it rests until */
    private final Map<Long, Long> rest = new HashMap<>();
    /** sites marked lit */
    private final Set<Long> lit = new HashSet<>();
    /** sites marked flooded */
    private final Set<Long> flooded = new HashSet<>();

    /** the fixed site-kind order the stored kind indices refer to — append-only, a re-order
     *  would change the kind of every saved entry. */
    private static final String[] KINDS = {"camp", "outpost", "lab", "warship", "sky", "weapons", "city", "citadel"};

    public static SiteState get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                com.brirera.shincolle.compat.LegacyNbt.savedType(NAME, SiteState::new, SiteState::load, SiteState::save));
    }

    /** combine a site's x and z into one key */
    public static long key(int x, int z) {
        // x fills the high 32 bits. z is masked to 32 bits so a negative z cannot sign-extend over
        // x: x=1, z=-1 gives 0x00000001FFFFFFFF.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    public boolean isDefeated(int x, int z) {
        return defeated.containsKey(key(x, z));
    }

    /** record a site as defeated at the given time */
    public void defeat(int x, int z, long time) {
        defeated.put(key(x, z), time);
        setDirty();
    }

    /** the faction that took this site, or -1 if nobody did yet */
    public int takenBy(int x, int z) {
        long[] t = taken.get(key(x, z));
        return t == null ? -1 : (int) t[0];
    }

    public boolean isTaken(int x, int z) {
        return taken.containsKey(key(x, z));
    }

    /** record a site as taken; an unknown kind is stored as the first kind */
    public void take(int x, int y, int z, String kind, int faction, long time, boolean wreckWaits) {
        // An unknown kind gives -1, which Math.max turns into index 0.
        int k = Arrays.asList(KINDS).indexOf(kind);
        // The array layout must match the taken field's comment; load pads to 5 longs.
        taken.put(key(x, z), new long[] { faction, time, wreckWaits ? 1L : 0L, y, Math.max(0, k) });
        setDirty();
    }

    /** record a site as taken with the held-later mark (wreckWaits = 2) */
    public void takeHeldLater(int x, int y, int z, String kind, int faction, long time) {
        int k = Arrays.asList(KINDS).indexOf(kind);
        // Mark 2 also counts as waiting in wreckWaits and waitingWrecks.
        taken.put(key(x, z), new long[] { faction, time, 2L, y, Math.max(0, k) });
        setDirty();
    }

    /** true if the site was taken through {@link #takeHeldLater} */
    public boolean holdOnly(int x, int z) {
        long[] t = taken.get(key(x, z));
        return t != null && t[2] == 2;
    }
    /** the time stored when the site was taken */
    public long fellAt(int x, int z) {
        long[] t = taken.get(key(x, z));
        return t == null ? 0 : t[1];
    }
    /** the y stored when the site was taken */
    public int takenFloor(int x, int z) {
        long[] t = taken.get(key(x, z));
        return t == null ? 0 : (int) t[3];
    }

    /** the site kind stored when the site was taken */
    public String takenKind(int x, int z) {
        long[] t = taken.get(key(x, z));
        // The stored index is clamped so an out-of-range value still maps to a kind.
        return t == null ? KINDS[0] : KINDS[(int) Math.max(0, Math.min(KINDS.length - 1, t[4]))];
    }

    /** forget that a site was taken */
    public void untake(int x, int z) {
        if (taken.remove(key(x, z)) != null) setDirty();
    }
    /** true while a take still waits for its wreck */
    public boolean wreckWaits(int x, int z) {
        long[] t = taken.get(key(x, z));
        // Marks 1 and 2 both count as waiting.
        return t != null && t[2] != 0;
    }
    /** the wreck was made: clear the waiting mark */
    public void wrecked(int x, int z) {
        long[] t = taken.get(key(x, z));
        // Setting 0 also clears the held-later mark, so holdOnly becomes false.
        if (t != null && t[2] != 0) { t[2] = 0; setDirty(); }
    }
    /** keys of the takes still waiting for a wreck (see {@link #wreckWaits}) */
    public List<Long> waitingWrecks() {
        List<Long> out = new ArrayList<>();
        for (Map.Entry<Long, long[]> en : taken.entrySet())
            if (en.getValue()[2] != 0) out.add(en.getKey());
        return out;
    }
    /**
     * The arithmetic shift restores x with its sign; the int cast keeps the low 32 bits as z. Both
     * undo key().
     */
    public static int keyX(long key) { return (int) (key >> 32); }
    public static int keyZ(long key) { return (int) key; }

    /** record a rebellion at x,z with its kind, faction and the time it lasts until */
    public void rebel(int x, int z, int y, String kind, int faction, long until) {
        // x and z sit in the array itself because load rebuilds the key from r[0] and r[1].
        rebels.put(key(x, z), new long[] { x, z, y, Math.max(0, java.util.Arrays.asList(KINDS).indexOf(kind)), faction, until });
        setDirty();
    }
    /** clear a rebellion's record */
    public void unrebel(int x, int z) {
        if (rebels.remove(key(x, z)) != null) setDirty();
    }
    public boolean isRebel(int x, int z) { return rebels.containsKey(key(x, z)); }
    /**
     * The list is new, but it holds the stored arrays.
     */
    public List<long[]> rebels() { return new ArrayList<>(rebels.values()); }
    /** the site kind stored for a rebellion */
    public String rebelKind(int x, int z) {
        long[] r = rebels.get(key(x, z));
        return r == null ? KINDS[0] : KINDS[(int) Math.max(0, Math.min(KINDS.length - 1, r[3]))];
    }

    /** forget a site's project progress and its defeated mark */
    public void resetProject(int x, int z) {
        projects.remove(key(x, z));
        defeated.remove(key(x, z));
        setDirty();
    }

    /** the three-int project progress slot for a site, created on first use */
    public int[] project(int x, int z) {
        // Writes into the returned array are stored but do not call setDirty.
        return projects.computeIfAbsent(key(x, z), k -> new int[3]);
    }

    /** the site rests until {@code until} */
    public void rest(int x, int z, long until) {
        rest.put(key(x, z), until);
        setDirty();
    }
    public boolean resting(int x, int z, long now) {
        Long u = rest.get(key(x, z));
        // Resting ends at now == until; a site with no entry never rests.
        return u != null && now < u;
    }
    public boolean isLit(int x, int z) { return lit.contains(key(x, z)); }
    public void lit(int x, int z) { if (lit.add(key(x, z))) setDirty(); }
    public void unlit(int x, int z) {
        // The two removals are separate, so the flooded mark clears even on a site that was not
        // lit.
        if (lit.remove(key(x, z))) setDirty();
        // unlighting also clears the flooded mark
        if (flooded.remove(key(x, z))) setDirty();
    }
    public boolean isFlooded(int x, int z) { return flooded.contains(key(x, z)); }
    public void flooded(int x, int z) { if (flooded.add(key(x, z))) setDirty(); }

    public CompoundTag save(CompoundTag tag) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (Map.Entry<Long, Long> en : defeated.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.putLong("Key", en.getKey()); t.putLong("Time", en.getValue()); list.add(t);
        }
        tag.put("Defeated", list);

        net.minecraft.nbt.ListTag pl = new net.minecraft.nbt.ListTag();
        for (Map.Entry<Long, int[]> en : projects.entrySet()) {
            CompoundTag t = new CompoundTag(); t.putLong("Key", en.getKey()); t.putIntArray("Data", en.getValue()); pl.add(t);
        }
        tag.put("Projects", pl);

        net.minecraft.nbt.ListTag tl = new net.minecraft.nbt.ListTag();
        for (Map.Entry<Long, long[]> en : taken.entrySet()) {
            CompoundTag t = new CompoundTag(); t.putLong("Key", en.getKey()); t.putLongArray("Data", en.getValue()); tl.add(t);
        }
        tag.put("Taken", tl);
        net.minecraft.nbt.ListTag rl = new net.minecraft.nbt.ListTag();
        // Rebels are saved without a key, since the key is rebuilt from the data.
        for (long[] r : rebels.values()) { CompoundTag t = new CompoundTag(); t.putLongArray("Data", r); rl.add(t); }
        tag.put("Rebels", rl);
        // The sets are saved as flat long arrays.
        tag.putLongArray("Lit", lit.stream().mapToLong(Long::longValue).toArray());
        tag.putLongArray("Flooded", flooded.stream().mapToLong(Long::longValue).toArray());
        net.minecraft.nbt.ListTag rs = new net.minecraft.nbt.ListTag();
        for (Map.Entry<Long, Long> en : rest.entrySet()) {
            CompoundTag t = new CompoundTag(); t.putLong("Key", en.getKey()); t.putLong("Until", en.getValue()); rs.add(t);
        }
        tag.put("Rest", rs);
        return tag;
    }

    public static SiteState load(CompoundTag tag) {
        SiteState s = new SiteState();
        net.minecraft.nbt.ListTag list = tag.getListOrEmpty("Defeated");
        // A missing Key reads as 0, which is key(0, 0).
        for (int i = 0; i < list.size(); i++) s.defeated.put(list.getCompoundOrEmpty(i).getLongOr("Key", 0), list.getCompoundOrEmpty(i).getLongOr("Time", 0));

        net.minecraft.nbt.ListTag pl = tag.getListOrEmpty("Projects");
        for (int i = 0; i < pl.size(); i++) {
            int[] d = pl.getCompoundOrEmpty(i).getIntArray("Data").orElse(new int[0]);
            // copyOf pads a short array with zeros and cuts a long one, so every slot has exactly
            // 3 ints.
            s.projects.put(pl.getCompoundOrEmpty(i).getLongOr("Key", 0), java.util.Arrays.copyOf(d, 3));
        }

        net.minecraft.nbt.ListTag tl = tag.getListOrEmpty("Taken");
        for (int i = 0; i < tl.size(); i++) {
            long[] d = tl.getCompoundOrEmpty(i).getLongArray("Data").orElse(new long[0]);
            // Entries shorter than 3 longs are dropped. Padding to 5 makes a missing y read 0 and
            // a missing kind read as the first kind.
            if (d.length >= 3) s.taken.put(tl.getCompoundOrEmpty(i).getLongOr("Key", 0), java.util.Arrays.copyOf(d, 5));
        }
        net.minecraft.nbt.ListTag rl = tag.getListOrEmpty("Rebels");
        for (int i = 0; i < rl.size(); i++) { long[] r = rl.getCompoundOrEmpty(i).getLongArray("Data").orElse(new long[0]);
            // Rebel entries need all 6 fields; shorter ones are dropped.
            if (r.length >= 6) s.rebels.put(SiteState.key((int) r[0], (int) r[1]), r); }
        for (long k : tag.getLongArray("Lit").orElse(new long[0])) s.lit.add(k);
        for (long k : tag.getLongArray("Flooded").orElse(new long[0])) s.flooded.add(k);
        net.minecraft.nbt.ListTag rs = tag.getListOrEmpty("Rest");
        for (int i = 0; i < rs.size(); i++) s.rest.put(rs.getCompoundOrEmpty(i).getLongOr("Key", 0), rs.getCompoundOrEmpty(i).getLongOr("Until", 0));
        return s;
    }

}
