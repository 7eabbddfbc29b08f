package com.brirera.shincolle.story;

import com.brirera.shincolle.compat.LegacyEntities;
import com.brirera.shincolle.compat.LegacyNbt;
import com.brirera.shincolle.compat.net.PacketByteBufs;
import com.brirera.shincolle.compat.net.ServerPlayNetworking;
import com.brirera.shincolle.crafting.ShipCalc;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.boss.EntityBoss;
import com.brirera.shincolle.entity.soldier.EntityArchitect;
import com.brirera.shincolle.entity.soldier.SoldierLook;
import com.brirera.shincolle.init.MaleVoices;
import com.brirera.shincolle.init.ModEntity;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.npc.CaptainHelper;
import com.brirera.shincolle.utility.CommanderHelper;
import com.brirera.shincolle.utility.FactionHelper;
import com.brirera.shincolle.utility.OriginalsHelper;
import com.brirera.shincolle.utility.SafeTick;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

/**
 * An admiral's machine hangars. Each is a pad beside the base where an engineer builds a machine from
 * materials in stages; a finished machine is commanded with the remote.
 */
public final class Hangar {
    public static final int MIN_LEVEL = 50;
    public static final int STAGES = 5;
    public static final int PAD = 6;
    public static final int REBUILD_FROM = 3; // the stage a lost machine falls back to
    public static final int MAX_MACHINES = 10, COST = 3;

    public static final int GUARD = 0, FOLLOW = 1, STAY = 2, HOLD = 3;
    public static final int FOLLOW_MAX = 96, HUD_RANGE = 64;
    public static final int APART = 16, BASE_REACH = 40;
    public static final int NEW_OK = 0, NEW_FULL = 1, NEW_UNDONE = 2, NEW_CARRIED = 3;

    public static final Identifier REMOTE = Identifier.fromNamespaceAndPath("shincolle", "machine_remote");
    public static final Identifier REMOTE_ACT = Identifier.fromNamespaceAndPath("shincolle", "machine_remote_act");
    public static final Identifier HUD = Identifier.fromNamespaceAndPath("shincolle", "machine_hud");

    public static final int ACT_FOLLOW = 1, ACT_GUARD = 2, ACT_STAY = 3,
            ACT_BRING = 4, ACT_TO_ME = 5, ACT_RECALL = 6, ACT_HOLD = 7;

    /** Material per stage for each faction: {item, amount}. */
    private static final String[][][] STAGE_MATERIALS = {
            {   {"shincolle:grudge", "64"}, {"minecraft:bone_block", "24"},
                {"minecraft:obsidian", "24"}, {"shincolle:resonitecrystal", "24"},
                {"shincolle:grudge", "96"} },
            {   {"minecraft:iron_block", "12"}, {"minecraft:redstone_block", "12"},
                {"shincolle:resonitecrystal", "24"}, {"minecraft:gold_ingot", "32"},
                {"minecraft:iron_block", "16"} }
    };

    public static final String MESSENGER_TAG = "sc_machinemsg";

    private Hangar() {}

    // ====================================================================================== events

    /** Machines and engineers that were loaded with a chunk, checked on the next server tick. */
    private static final Queue<Entity> LOADED = new ConcurrentLinkedQueue<>();

    public static void init() {
        ServerEntityEvents.ENTITY_LOAD.register((e, level) -> {
            if (e instanceof EntityBoss b && b.admiral() != null
                    || e instanceof EntityArchitect a && a.isEngineer() && a.job() == EntityArchitect.JOB_NONE && a.getOwner() != null) {
                LOADED.add(e);
            }
            // An envoy saved with its chunk is not brought back.
            if (e.entityTags().contains(MESSENGER_TAG) && !MESSENGERS.containsKey(e.getUUID())) e.discard();
        });

        ServerTickEvents.END_SERVER_TICK.register(server -> SafeTick.run("hangar", () -> {
            // Envoys whose time is up go home.
            if (!MESSENGERS.isEmpty() && server.getTickCount() % 10 == 3) messengersGo(server);
            // Loaded machines and engineers that no site knows any more are removed.
            for (Entity e = LOADED.poll(); e != null; e = LOADED.poll()) {
                if (e.isRemoved()) continue;
                // The cast holds because only EntityBoss and EntityArchitect are ever queued
                // above. A machine survives only while a site of its admiral still names its UUID,
                // and an engineer only while a site of its owner names it. A replaced or respawned
                // copy that loads later is therefore removed.
                if (e instanceof EntityBoss b ? !current(server, b) : !known(server, (EntityArchitect) e)) e.discard();
            }
            if (server.getTickCount() % 20 != 13) return;
            for (var p : server.getPlayerList().getPlayers()) tick(p);
        }));
        // The remote sends the hangar number and the action; the server resolves both.
        ServerPlayNetworking.registerGlobalReceiver(REMOTE_ACT, (server, player, handler, buf, sender) -> {
            int no = buf.readVarInt(), act = buf.readVarInt();
            // The packet is read on the network thread, but the command runs on the server thread.
            server.execute(() -> command(player, no, act));
        });
    }

    // ====================================================================================== the data

    public static final class Site {
        public BlockPos core = BlockPos.ZERO;
        public String dim = "minecraft:overworld";
        public int faction, kind = -1;          // kind: index in ProjectHelper.weapons(faction), -1 unchosen
        public int stage, have;
        public UUID machine, engineer;
        public int no = 1;                      // which hangar this is, as shown on the remote
        public boolean helped;                  // the first hangar is built at the base rate; later ones
                                                // cost three times the material
        public boolean everDone;                // a machine has been finished here at least once
        public int mode = 0;                    // one of GUARD, FOLLOW, STAY, HOLD
        public BlockPos stay;                   // where Stay and Hold keep the machine
        public boolean avenge;                  // lent out for a fight; sendBack returns it
        public int[] mods = new int[5];         // upgrade level of each bay
        public BlockPos at;                     // last seen position
        public String atDim = "";
        public float health = 1f;

        CompoundTag save() {
            var t = new CompoundTag();
            t.putLong("Core", core.asLong());
            t.putString("Dim", dim);
            // load() reads this array by position: faction, kind, stage, have, no, helped,
            // everDone, mode, avenge. A new field must be appended at the end, never inserted.
            t.putIntArray("State", new int[] {faction, kind, stage, have, no, helped ? 1 : 0, everDone ? 1 : 0, mode, avenge ? 1 : 0});
            if (machine != null) t.store("Machine", UUIDUtil.CODEC, machine);
            if (engineer != null) t.store("Engineer", UUIDUtil.CODEC, engineer);
            if (stay != null) t.putLong("Stay", stay.asLong());
            if (at != null) t.putLong("At", at.asLong());
            t.putString("AtDim", atDim);
            t.putFloat("Health", health);
            t.putIntArray("Mods", mods);
            return t;
        }

        static Site load(CompoundTag t) {
            var s = new Site();
            s.core = BlockPos.of(t.getLongOr("Core", 0L));
            s.dim = t.getStringOr("Dim", "minecraft:overworld");
            var a = t.getIntArray("State").orElse(new int[0]);
            if (a.length >= 4) { s.faction = a[0]; s.kind = a[1]; s.stage = a[2]; s.have = a[3]; }
            if (a.length >= 8) { s.no = a[4]; s.helped = a[5] != 0; s.everDone = a[6] != 0; s.mode = a[7]; }
            // Any array shorter than 9 takes the else branch. That overwrites helped and everDone
            // even when the length is 8 and a[5] and a[6] were read.
            if (a.length >= 9) s.avenge = a[8] != 0;
            else { s.helped = true; s.everDone = s.stage >= STAGES; } // older saves without these fields
            s.machine = t.read("Machine", UUIDUtil.CODEC).orElse(null);
            s.engineer = t.read("Engineer", UUIDUtil.CODEC).orElse(null);
            s.stay = t.contains("Stay") ? BlockPos.of(t.getLongOr("Stay", 0L)) : null;
            s.at = t.contains("At") ? BlockPos.of(t.getLongOr("At", 0L)) : null;
            s.atDim = t.getStringOr("AtDim", "");
            s.health = t.getFloatOr("Health", 1f);
            var md = t.getIntArray("Mods").orElse(new int[0]);
            // Mods is accepted only with exactly five entries, one per bay. Any other length
            // leaves every bay at level zero.
            if (md.length == 5) s.mods = md;
            return s;
        }

        public boolean done() { return stage >= STAGES && kind >= 0; }
    }

    /** All hangars, per admiral, saved with the overworld. */
    public static final class HangarData extends SavedData {
        public static final String NAME = "shincolle_hangars";
        public final Map<UUID, List<Site>> sites = new HashMap<>();

        public static HangarData get(MinecraftServer server) {
            return server.overworld().getDataStorage()
                    .computeIfAbsent(LegacyNbt.savedType(NAME, HangarData::new, HangarData::load, HangarData::save));
        }

        public CompoundTag save(CompoundTag tag) {
            var l = new ListTag();
            for (var en : sites.entrySet()) {
                for (var s : en.getValue()) {
                    var t = s.save();
                    t.store("Admiral", UUIDUtil.CODEC, en.getKey());
                    l.add(t);
                }
            }
            tag.put("Hangars", l);
            return tag;
        }

        public static HangarData load(CompoundTag tag) {
            var d = new HangarData();
            var l = tag.getListOrEmpty("Hangars");
            for (int i = 0; i < l.size(); i++) {
                var t = l.getCompoundOrEmpty(i);
                UUID u = t.read("Admiral", UUIDUtil.CODEC).orElse(null);
                // An entry with no Admiral UUID cannot be assigned to anyone and is dropped.
                if (u != null) d.sites.computeIfAbsent(u, k -> new ArrayList<>()).add(Site.load(t));
            }
            return d;
        }
    }

    /** Several hangars. Each is its own site, and each finished one has its own machine. */
    public static List<Site> sites(MinecraftServer s, UUID admiral) {
        var l = HangarData.get(s).sites.get(admiral);
        // The empty case returns an immutable list, so callers must not add to it. lay() adds
        // through the map instead.
        return l == null ? List.of() : l;
    }
    public static List<Site> sites(ServerPlayer p) { return sites(p.level().getServer(), p.getUUID()); }
    /** The first hangar, or null if there is none. */
    public static Site site(ServerPlayer p) { var l = sites(p); return l.isEmpty() ? null : l.get(0); }
    public static Site siteOf(MinecraftServer s, UUID admiral, UUID machine) {
        if (machine == null) return null;
        for (var site : sites(s, admiral)) if (machine.equals(site.machine)) return site;
        return null;
    }

    /** The site an engineer belongs to, or else the nearest one to its post within 24 blocks. */
    public static Site siteOf(ServerPlayer p, EntityArchitect a) {
        // A site that lists this engineer wins outright. Otherwise the nearest core within 24
        // blocks of the engineer's post is used, and null means none is that close.
        Site best = null;
        double bd = 24 * 24;
        for (var s : sites(p)) {
            if (a.getUUID().equals(s.engineer)) return s;
            double d = s.core.distSqr(a.getPost());
            if (d < bd) { bd = d; best = s; }
        }
        return best;
    }

    /** By hangar number, as the remote names them. */
    public static Site byNumber(ServerPlayer p, int no) {
        for (var s : sites(p)) if (s.no == no) return s;
        return null;
    }

    /** Whether this machine is still the one a site knows. */
    private static boolean current(MinecraftServer server, EntityBoss b) {
        return siteOf(server, b.admiral(), b.getUUID()) != null;
    }
    private static boolean known(MinecraftServer server, EntityArchitect a) {
        for (var s : sites(server, a.getOwner())) if (a.getUUID().equals(s.engineer)) return true;
        return false;
    }

    static void dirty(MinecraftServer s) { HangarData.get(s).setDirty(); }

    public static boolean eligible(ServerPlayer p) {
        return Campaign.commands(p) && (Power.level(p) >= MIN_LEVEL || Avenge.active(p))
                && Home.built(p) && FactionHelper.faction(p) != FactionHelper.NONE;
    }

    public static boolean ready(ServerPlayer p) { return readySite(p) != null; }
    /** The machine to send when called: the finished one that follows, else the first finished one. */
    public static Site readySite(ServerPlayer p) {
        Site first = null;
        for (var s : sites(p)) {
            if (!s.done()) continue;
            // A follower is preferred. Otherwise the first finished site in list order is used.
            if (s.mode == FOLLOW) return s;
            if (first == null) first = s;
        }
        return first;
    }

    /** How far along a site is, 0..100. Stages counted, material within one. */
    public static int progress(Site s) {
        if (s == null || s.kind < 0) return 0;
        int need = need(s);
        float part = s.stage < STAGES && need > 0 ? (float) s.have / need : 0f;
        // Example: stage 2 with 12 of 24 gives part 0.5, and (2 + 0.5) * 100 / 5 = 50. At stage 5
        // part is 0, so a finished site reads 100.
        return Math.min(100, Math.round((s.stage + part) * 100f / STAGES));
    }

    public static int progress(MinecraftServer s, UUID admiral, UUID machine) {
        return progress(siteOf(s, admiral, machine));
    }

    private static Item item(Site s) {
        // The stage is clamped to 0..4, so a finished site at stage 5 still reads the last row.
        // Every faction other than 0 uses the second row.
        var st = STAGE_MATERIALS[s.faction == FactionHelper.ABYSSAL ? 0 : 1][Math.max(0, Math.min(STAGE_MATERIALS[0].length - 1, s.stage))];
        return BuiltInRegistries.ITEM.getValue(Identifier.parse(st[0]));
    }
    /** The material the current stage needs in total. */
    private static int need(Site s) {
        // Example: faction 0 at stage 4 needs 96 grudge on the first hangar and 96 * 3 = 288 on
        // any later one.
        int base = Integer.parseInt(STAGE_MATERIALS[s.faction == FactionHelper.ABYSSAL ? 0 : 1][Math.max(0, Math.min(STAGE_MATERIALS[0].length - 1, s.stage))][1]);
        // Only the first hangar is built at the base rate; later ones cost three times as much.
        return s.helped ? base : base * COST;
    }

    // ============ orders ==========================================================

    /** The pinned order that sends the player to their base to meet the engineer. */
    public static StoryData.Mission order(ServerPlayer p, int faction) {
        var plot = Home.plot(p);
        if (plot == null) return null;
        BlockPos c = plot.center();
        var m = new StoryData.Mission();
        m.type = 1; m.faction = faction;
        m.x = c.getX(); m.y = c.getY(); m.z = c.getZ(); m.dim = plot.dim;
        m.place = StoryHelper.json(Component.translatable("story.shincolle.place.base"));
        m.extra.putString("PlaceTo", StoryHelper.json(Component.translatable("story.shincolle.placeto.base")));
        m.giver = StoryHelper.json(Component.translatable("story.shincolle.giver.table"));
        m.emeralds = 4; m.merit = 10; m.exp = 40; m.trust = 2;
        m.extra.putBoolean("Engineer", true);
        return m;
    }

    // ============ machines ================================================================

    private static void tick(ServerPlayer p) {
        MinecraftServer server = p.level().getServer();
        var l = sites(p);
        if (l.isEmpty()) {
            // No hangar yet: pin the order that leads to the first one.
            if (eligible(p) && !hasOrder(p)) {
                var o = order(p, FactionHelper.faction(p));
                if (o != null) Campaign.pin(p, 8, o);
            }
            // The envoy comes once, while the player is at the base and not busy.
            var st = StoryHelper.story(p);
            if (eligible(p) && !st.machineVisit && atBase(p) && free(p)) messenger(p, st);
            // Reaching the base on the order brings the engineer.
            var m = StoryHelper.story(p).mission;
            // Arrival counts within 30 blocks horizontally of the order's point, in its dimension.
            // Height is ignored.
            if (m.active() && m.extra.getBooleanOr("Engineer", false) && p.level().dimension().identifier().toString().equals(m.dim)
                    && Math.hypot(p.getX() - m.x, p.getZ() - m.z) < 30) {
                StoryHelper.completeOnly(p);
                arrive(p);
            }
            return;
        }
        ServerLevel level = p.level();
        String here = level.dimension().identifier().toString();
        var near = new ListTag();
        for (var s : l) {
            EntityBoss m = loaded(server, s);
            if (m != null) {
                s.at = m.blockPosition();
                s.atDim = m.level().dimension().identifier().toString();
                // Stored health is never below 0.05, so a machine respawned elsewhere by
                // transfer() never comes back with zero health.
                s.health = Math.max(0.05f, m.getHealth() / Math.max(1f, m.getMaxHealth()));
                // Keep the machine's upgrades in step with the admiral's level.
                m.upgrades(s.mods, CommanderHelper.getLevel(p));
                steer(p, s, m);
                // Only awake machines in the player's level within 64 blocks go into the HUD list.
                if (m.level() == level && m.distanceToSqr(p) < 64 * 64 && !m.isDormant()) {
                    var h = new CompoundTag();
                    h.putInt("Id", m.getId());
                    h.putInt("No", s.no);
                    h.putInt("Mode", s.mode);
                    near.add(h);
                }
            }
            // The pad is only kept while the player is near it and its chunks are loaded.
            if (!here.equals(s.dim) || p.blockPosition().distSqr(s.core) > 64 * 64
                    || !level.areEntitiesLoaded(ChunkPos.pack(s.core))
                    || !level.areEntitiesLoaded(ChunkPos.pack(post(s)))) continue;
            keep(level, s, p, m);
        }
        hud(p, near);
    }

    // ============ the envoy ============================================================

    /** Envoy UUID to the server tick at which it goes home. */
    private static final Map<UUID, Long> MESSENGERS = new HashMap<>();

    private static boolean atBase(ServerPlayer p) {
        var plot = Home.plot(p);
        return plot != null && p.level().dimension().identifier().toString().equals(plot.dim)
                && p.blockPosition().distSqr(plot.center()) < 40 * 40;
    }

    private static boolean free(ServerPlayer p) {
        // Not in a visit, a talk, a film or a screen, and not hurt in the last ten seconds.
        return Visits.free(p) && !Talk.busy(p) && !Film.in(p)
                && p.containerMenu == p.inventoryMenu
                && (p.getLastHurtByMob() == null || p.tickCount - p.getLastHurtByMobTimestamp() > 200);
    }

    /** An envoy ship appears beside the player and offers to bring the engineer now or later. */
    private static void messenger(ServerPlayer p, StoryData.Story st) {
        st.machineVisit = true;
        StoryHelper.markDirty(p);
        ServerLevel level = p.level();
        int faction = FactionHelper.faction(p);
        Entity who = null;
        int cls = Visits.freeOriginal(level, faction);
        if (cls >= 0) {
            EntityType<?> t = LegacyEntities.type(ShipCalc.getEntityToSpawnName(cls));
            Entity e = t == null ? null : t.create(level, EntitySpawnReason.EVENT);
            if (e instanceof PlayableShipEntity ship) {
                Vec3 look = p.getLookAngle().multiply(1, 0, 1);
                // The look vector is flattened to horizontal. Looking straight up or down leaves
                // it near zero length, so a fixed direction is used instead.
                look = look.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : look.normalize();
                BlockPos at = Battle.ground(level, p.getX() + look.x * 4, p.getZ() + look.z * 4,
                        p.getBlockY(), 0, 3, 16, null);
                if (at == null) at = p.blockPosition();
                CaptainHelper.makeCaptain(ship, faction, at, 40);
                ship.addTag(MESSENGER_TAG);
                ship.setPermanentlyInvulnerable(true);
                float yaw = (float) Math.toDegrees(Math.atan2(-(p.getX() - (at.getX() + 0.5)), p.getZ() - (at.getZ() + 0.5)));
                ship.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, yaw, 0);
                ship.setYHeadRot(yaw);
                ship.setYBodyRot(yaw);
                // The envoy is registered before it is added because the load handler discards any
                // entity tagged MESSENGER_TAG whose UUID is not in MESSENGERS. 1200 ticks is one
                // minute at 20 ticks per second.
                MESSENGERS.put(ship.getUUID(), level.getServer().getTickCount() + 1200L);
                if (level.addFreshEntity(ship)) {
                    who = ship;
                    OriginalsHelper.lightBeam(level, ship.getX(), ship.getY(), ship.getZ(), true);
                } else {
                    // It never entered the world, so nothing else would unregister it. The talk goes on
                    // without a speaker.
                    MESSENGERS.remove(ship.getUUID());
                }
            }
        }
        Component name = who != null ? who.getDisplayName() : Component.translatable("talk.shincolle:training.fleet");
        Entity fWho = who;
        Talk.open(p, who, name,
                List.of(Component.translatable("talk.shincolle:machine.0", p.getDisplayName()),
                        Component.translatable("talk.shincolle:machine.1"),
                        Component.translatable("talk.shincolle:machine.2")),
                List.of(Talk.choice("now", "talk.shincolle:machine.now"),
                        Talk.choice("later", "talk.shincolle:machine.later")),
                (sp, id) -> {
                    // "now" only acts while the player still has no hangar. A second answer, or
                    // one after arrival, cannot lay another pad. The pinned engineer order is
                    // removed because the order is no longer needed.
                    if ("now".equals(id) && sites(sp).isEmpty()) {
                        var s = StoryHelper.story(sp);
                        s.pinned.removeIf(t -> t instanceof CompoundTag c
                                && c.getIntOr("Op", -1) == 8);
                        StoryHelper.markDirty(sp);
                        arrive(sp);
                    } else sp.sendSystemMessage(Component.translatable("chat.shincolle:guide.say", name,
                            Component.translatable("talk.shincolle:machine.wait")).withStyle(ChatFormatting.AQUA));
                    // Either way the envoy leaves shortly after.
                    if (fWho != null) MESSENGERS.put(fWho.getUUID(), sp.level().getServer().getTickCount() + 70L);
                });
    }

    /** Sends the envoy now if the player qualifies and has not met it yet. */
    public static boolean messengerNow(ServerPlayer p) {
        var st = StoryHelper.story(p);
        if (!eligible(p) || st.machineVisit || !sites(p).isEmpty()) return false;
        messenger(p, st);
        return true;
    }

    /** Removes envoys whose time is up, in whichever loaded level they stand. */
    private static void messengersGo(MinecraftServer server) {
        long now = server.getTickCount();
        MESSENGERS.entrySet().removeIf(en -> {
            // An envoy that is not loaded in any level is still dropped from the map once its time
            // is up.
            if (en.getValue() > now) return false;
            for (var lv : server.getAllLevels()) {
                var e = lv.getEntity(en.getKey());
                if (e == null) continue;
                OriginalsHelper.lightBeam(lv, e.getX(), e.getY(), e.getZ(), false);
                e.discard();
            }
            return true;
        });
    }

    private static boolean hasOrder(ServerPlayer p) {
        var st = StoryHelper.story(p);
        if (st.mission.active() && st.mission.extra.getBooleanOr("Engineer", false)) return true;
        for (int i = 0; i < st.pinned.size(); i++) {
            if (st.pinned.getCompoundOrEmpty(i).getIntOr("Op", -1) == 8) return true;
        }
        return false;
    }

    /** The first hangar: lays the pad beside the base and puts the engineer on it. */
    public static boolean arrive(ServerPlayer p) {
        var plot = Home.plot(p);
        // This only lays the first hangar. Later hangars come through planUsed().
        if (plot == null || !sites(p).isEmpty()) return false;
        MinecraftServer server = p.level().getServer();
        ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(plot.dim)));
        if (level == null) return false;
        BlockPos core = spot(level, plot.center());
        var s = lay(level, p, core, plot.dim);
        var e = engineer(level, s, p.getUUID());
        var line = Component.translatable("chat.shincolle:hangar.arrived");
        Notice.send(p,
                Component.translatable("chat.shincolle:hangar.title"), line, e, 0xFFC040);
        p.sendSystemMessage(line.copy().withStyle(ChatFormatting.GOLD));
        return true;
    }

    /** Builds the pad and records a new site for the player. */
    private static Site lay(ServerLevel level, ServerPlayer p, BlockPos core, String dim) {
        MinecraftServer server = level.getServer();
        int faction = Math.max(0, FactionHelper.faction(p));
        pad(level, core, faction);

        var l = HangarData.get(server).sites.computeIfAbsent(p.getUUID(), k -> new ArrayList<>());
        var s = new Site();
        s.core = core;
        s.dim = dim;
        s.faction = faction;
        // Only the first hangar is built at the base rate.
        boolean helped = false;
        // helped is true for the new site only if no existing site already has it. The base rate
        // is therefore granted once per admiral.
        for (var o : l) helped |= o.helped;
        s.helped = !helped;
        // The lowest number not in use.
        int no = 1;
        // The loop breaks before the increment as soon as a number is free. Example: with hangars
        // 1 and 3 in use, the result is 2.
        for (boolean taken = true; taken; no++) {
            taken = false;
            for (var o : l) if (o.no == no) taken = true;
            if (!taken) break;
        }
        s.no = no;
        l.add(s);
        dirty(server);
        return s;
    }

    /** The flattest patch on rings 22 to 46 blocks around the base. */
    private static BlockPos spot(ServerLevel level, BlockPos base) {
        BlockPos best = null;
        double bs = 1e18;
        // Five rings are tried, at 22, 28, 34, 40 and 46 blocks. Each ring has twelve points, 30
        // degrees apart.
        for (int r = 22; r <= 46; r += 6) {
            for (int k = 0; k < 12; k++) {
                double a = k * Math.PI / 6;
                int x = base.getX() + (int) Math.round(Math.cos(a) * r);
                int z = base.getZ() + (int) Math.round(Math.sin(a) * r);
                int mid = Home.groundY(level, x, z);
                // These two sentinel values from Home.groundY mean the column gives no usable
                // height, so the point is skipped.
                if (mid == Integer.MIN_VALUE || mid == Integer.MAX_VALUE) continue;
                // Score by how uneven the ground is across the pad.
                double score = 0;
                boolean bad = false;
                // A 5 x 5 grid, 3 blocks apart, spans -6..6, the same footprint pad() builds
                // around the core. If any sample is unusable, the whole point is rejected.
                for (int dx = -6; dx <= 6 && !bad; dx += 3)
                    for (int dz = -6; dz <= 6; dz += 3) {
                        int g = Home.groundY(level, x + dx, z + dz);
                        if (g == Integer.MIN_VALUE || g == Integer.MAX_VALUE) { bad = true; break; }
                        score += Math.abs(g - mid);
                    }
                if (bad) continue;
                score += r * 0.1; // nearer is better, but flat ground counts more
                if (score < bs) { bs = score; best = new BlockPos(x, mid, z); }
            }
            if (best != null && bs < 12) return best; // close enough, stop looking outward
        }
        if (best != null) return best;
        // If no ring gave a usable point, the pad goes 24 blocks east of the base on top of the
        // heightmap.
        int x = base.getX() + 24, z = base.getZ();
        return new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
    }

    private static void pad(ServerLevel level, BlockPos core, int faction) {
        boolean abyss = faction == FactionHelper.ABYSSAL;
        BlockState floor = (abyss ? Blocks.POLISHED_BLACKSTONE : Blocks.SMOOTH_STONE).defaultBlockState();
        BlockState rim = (abyss ? Blocks.BLACKSTONE : Blocks.POLISHED_ANDESITE).defaultBlockState();
        BlockState post = (abyss ? Blocks.POLISHED_BLACKSTONE_BRICKS : Blocks.STONE_BRICKS).defaultBlockState();
        BlockState light = (abyss ? Blocks.SOUL_LANTERN : Blocks.LANTERN).defaultBlockState();
        BlockState heart = (abyss ? Blocks.CRYING_OBSIDIAN : Blocks.LODESTONE).defaultBlockState();
        BlockState air = Blocks.AIR.defaultBlockState();
        var q = new BlockPos.MutableBlockPos();
        int h = core.getY();

        // The footprint is cleared and floored, with supports down to solid ground.
        for (int dx = -6; dx <= 6; dx++)
            for (int dz = -6; dz <= 6; dz++) {

                int x = core.getX() + dx, z = core.getZ() + dz;
                boolean edge = Math.abs(dx) == 6 || Math.abs(dz) == 6;
                // clear the space above the pad, sparing built blocks
                for (int y = h; y < h + 12; y++) {
                    BlockState s = level.getBlockState(q.set(x, y, z));
                    if (!s.isAir() && !Wreck.built(s)) level.setBlock(q, air, 18);
                }
                level.setBlock(q.set(x, h - 1, z), edge ? rim : floor, 18);
                // Supports go at most four blocks down, from h-2 to h-5. They stop at the first
                // solid block, and air or fluid above it is filled with rim.
                for (int y = h - 2; y > h - 6; y--) {
                    BlockState s = level.getBlockState(q.set(x, y, z));
                    if (!s.isAir() && s.getFluidState().isEmpty()) break;
                    level.setBlock(q, rim, 18);
                }
            }
        // The corner posts are three blocks high, with a lantern on top at h+3.
        for (int[] c : new int[][] {{-6, -6}, {-6, 6}, {6, -6}, {6, 6}}) {
            for (int y = 0; y < 3; y++) level.setBlock(q.set(core.getX() + c[0], h + y, core.getZ() + c[1]), post, 3);
            level.setBlock(q.set(core.getX() + c[0], h + 3, core.getZ() + c[1]), light, 3);
        }
        // This runs after the floor loop so the floor does not overwrite the block under the core.
        level.setBlock(core.below(), heart, 3);
    }

    /**
     * The engineer's post is inside the pad, one block in from the edge. It stays clear of the
     * corner posts at ±6. tick() also requires this chunk to be loaded before keeping the pad.
     */
    private static BlockPos post(Site s) { return s.core.offset(5, 0, -5); }

    /** The site's engineer, spawned at its post if it is not there. */
    private static EntityArchitect engineer(ServerLevel level, Site s, UUID owner) {
        // The engineer is reused only if it is alive in this level. Otherwise a new one is made
        // and its UUID replaces the old one in the site.
        if (s.engineer != null && level.getEntity(s.engineer) instanceof EntityArchitect a && a.isAlive()) return a;
        BlockPos at = post(s);
        var a = new EntityArchitect(level);
        a.setEngineer(true);
        a.setLook(SoldierLook.random(
                new Random(level.getRandom().nextLong()), s.faction, 0));
        // facing the core
        float yaw = (float) Math.toDegrees(Math.atan2(-(s.core.getX() - at.getX()), s.core.getZ() - at.getZ()));
        a.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, yaw, 0);
        a.setYHeadRot(yaw);
        a.setYBodyRot(yaw);
        a.setPost(at);
        a.setOwner(owner);
        a.addTag("sc_architect");
        a.addTag(Battle.garrisonTag(s.faction));
        a.setPermanentlyInvulnerable(true);
        a.setPersistenceRequired();
        a.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.CLOCK));
        level.addFreshEntity(a);
        s.engineer = a.getUUID();
        dirty(level.getServer());
        return a;
    }

    /** Keeps the engineer and, once a kind is chosen, the machine at the pad. */
    private static void keep(ServerLevel level, Site s, ServerPlayer p, EntityBoss m) {
        engineer(level, s, p.getUUID());
        // Before a kind is chosen there is no machine to keep. While the machine is found loaded,
        // nothing is respawned.
        if (s.kind < 0 || m != null) return;
        // If the machine was last seen somewhere not loaded now, it may still be there; wait.
        if (s.machine != null && s.at != null) {
            ServerLevel where = level(level.getServer(), s.atDim);
            if (where == null || !where.areEntitiesLoaded(ChunkPos.pack(s.at))) return;
        }
        if (s.stage >= STAGES) {
            // A finished machine that is gone was lost: it falls back to the rebuild stage.
            s.stage = REBUILD_FROM; s.have = 0; s.mode = GUARD;
            p.sendSystemMessage(Component.translatable("chat.shincolle:hangar.lost", machineName(s))
                    .withStyle(ChatFormatting.RED));
        }
        // An unfinished site with a chosen kind also gets its machine back. spawnMachine only
        // wakes it when the site is finished.
        spawnMachine(level, s, p.getUUID());
    }

    /** The level with this dimension id, or null if it is empty or missing. */
    static ServerLevel level(MinecraftServer server, String dim) {
        if (dim == null || dim.isEmpty()) return null;
        return server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(dim)));
    }

    /** The site's machine if it is alive in this level. */
    public static EntityBoss machine(ServerLevel level, Site s) {
        if (s.machine == null) return null;
        var e = level.getEntity(s.machine);
        return e instanceof EntityBoss b && b.isAlive() ? b : null;
    }

    /** The site's machine if it is alive where it was last seen or in the site's own level. */
    public static EntityBoss loaded(MinecraftServer s, Site site) {
        if (site.machine == null) return null;
        ServerLevel a = level(s, site.atDim);
        if (a != null && a.getEntity(site.machine) instanceof EntityBoss b && b.isAlive()) return b;
        ServerLevel h = level(s, site.dim);
        // The site's own level is tried only when it differs from the last-seen level, so no level
        // is searched twice.
        if (h != null && h != a && h.getEntity(site.machine) instanceof EntityBoss b && b.isAlive()) return b;
        return null;
    }

    public static EntityType<? extends EntityBoss> typeOf(Site s) {
        var l = ProjectHelper.weapons(s.faction);
        return ModEntity.type(l.get(Math.max(0, Math.min(l.size() - 1, s.kind))));
    }

    public static Component machineName(Site s) {
        return s.kind < 0 ? Component.translatable("gui.shincolle:hangar.none") : typeOf(s).getDescription();
    }

    private static void spawnMachine(ServerLevel level, Site s, UUID admiral) {
        // At most one per site.
        var old = loaded(level.getServer(), s);
        // The old copy is discarded first so a site never has two. A copy in an unloaded chunk is
        // not found here, but it is discarded by the load check once its UUID no longer matches.
        if (old != null) old.discard();
        Entity e = typeOf(s).create(level, EntitySpawnReason.EVENT);
        if (!(e instanceof EntityBoss b)) return;
        b.snapTo(s.core.getX() + 0.5, s.core.getY(), s.core.getZ() + 0.5, 180, 0);
        b.setupInHangar(s.core, admiral);
        s.machine = b.getUUID();
        s.at = s.core;
        s.atDim = s.dim;
        s.health = 1f;
        // A fresh machine always starts in Guard at its pad.
        s.mode = GUARD;
        level.addFreshEntity(b);
        dirty(level.getServer());
        // A finished machine comes out awake.
        if (s.stage >= STAGES) b.wakeInHangar();
    }

    // ============ interactions ============================================================

    public static void choose(ServerPlayer p, EntityArchitect a, int kind) {
        Site s = siteOf(p, a);
        // The kind can only be chosen before any material goes in: stage 0 with nothing given. The
        // index is clamped into the weapons list.
        if (s == null || !p.getUUID().equals(a.getOwner()) || s.stage > 0 || s.have > 0) return;
        s.kind = Math.max(0, Math.min(ProjectHelper.weapons(s.faction).size() - 1, kind));
        dirty(p.level().getServer());
        ServerLevel level = (ServerLevel) a.level();
        // The chosen machine appears on the pad, unfinished, until the first material goes in.
        spawnMachine(level, s, p.getUUID());
    }

    public static void give(ServerPlayer p, EntityArchitect a) {
        Site s = siteOf(p, a);
        if (s == null || !p.getUUID().equals(a.getOwner()) || s.stage >= STAGES) return;
        if (s.kind < 0) { Home.say(p, a, Component.translatable("chat.shincolle:hangar.choosefirst")); return; }
        Item it = item(s);
        // Only the material still missing is taken, so a stage never receives more than it needs.
        int need = need(s) - s.have, got = 0;
        for (var st : p.getInventory().getNonEquipmentItems()) {
            if (got >= need) break;
            if (!st.is(it)) continue;
            int take = Math.min(st.getCount(), need - got);
            st.shrink(take);
            got += take;
        }
        if (got == 0) {
            Home.say(p, a, Component.translatable("chat.shincolle:hangar.nothing", it.getName(it.getDefaultInstance())));
            return;
        }
        p.getInventory().setChanged();
        s.have += got;
        ServerLevel level = (ServerLevel) a.level();
        level.playSound(null, s.core, SoundEvents.ANVIL_USE, SoundSource.NEUTRAL, 0.8f, 1.1f);
        MaleVoices.thank(a);
        if (s.have >= need(s)) {
            s.stage++;
            s.have = 0;
            // Finishing returns early after marking the data dirty. wake() spawns the machine if
            // it is missing and then wakes it.
            if (s.stage >= STAGES) {
                dirty(p.level().getServer());
                wake(p, level, s);
                return;
            }
            // The message shows the stage now being built, counted from 1. Example: after stage 0
            // is filled, stage is 1 and it reads "2 of 5".
            Home.say(p, a, Component.translatable("chat.shincolle:hangar.stage", s.stage + 1, STAGES));
        }
        dirty(p.level().getServer());
    }

    private static void wake(ServerPlayer p, ServerLevel level, Site s) {
        EntityBoss m = machine(level, s);
        if (m == null) { spawnMachine(level, s, p.getUUID()); m = machine(level, s); }
        if (m != null) m.wakeInHangar();
        s.everDone = true; s.mode = GUARD;
        dirty(level.getServer());

        Notice.send(p, Component.translatable("chat.shincolle:hangar.ready.title"),
                Component.translatable("chat.shincolle:hangar.ready", machineName(s)), m, 0x7CFC9A);
        p.sendSystemMessage(Component.translatable("chat.shincolle:hangar.ready", machineName(s)).withStyle(ChatFormatting.GREEN));
        level.playSound(null, s.core, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 1, 1);
        // The remote that commands the machine.
        if (!carries(p, ModItems.MachineRemote)) giveItem(p, new ItemStack(ModItems.MachineRemote));
        // Bring the next envoy visit forward to within a minute.
        var st = StoryHelper.story(p);
        // The game time of the overworld is used, and an envoy already due sooner is left as it
        // is.
        st.envoyAt = Math.min(st.envoyAt, level.getServer().overworld().getGameTime() + 1200L);
        StoryHelper.markDirty(p);
    }

    /** The machine was destroyed: the site falls back to the rebuild stage. */
    public static void onMachineDestroyed(MinecraftServer server, UUID admiral, UUID machine) {
        Site s = siteOf(server, admiral, machine);
        if (s == null) return;
        // A machine lost before reaching REBUILD_FROM keeps its lower stage. The material given
        // toward the current stage is lost either way.
        s.stage = Math.min(s.stage, REBUILD_FROM);
        s.have = 0;
        s.machine = null;
        s.mode = GUARD;
        s.stay = null;
        s.avenge = false;
        dirty(server);
        var p = server.getPlayerList().getPlayer(admiral);
        if (p != null) p.sendSystemMessage(Component.translatable("chat.shincolle:hangar.lost", machineName(s))
                .withStyle(ChatFormatting.RED));
    }

    // ============ upgrading a standing machine ===================================================

    /** The five bays per faction: {item, amount for the first step}. */
    private static final String[][][] MOD_MATERIALS = {
            {   {"minecraft:obsidian", "16"}, {"minecraft:bone_block", "16"},
                {"shincolle:resonitecrystal", "12"}, {"shincolle:grudge", "48"},
                {"minecraft:crying_obsidian", "8"} },
            {   {"minecraft:iron_block", "8"}, {"minecraft:gold_ingot", "24"},
                {"shincolle:resonitecrystal", "12"}, {"minecraft:redstone_block", "8"},
                {"minecraft:diamond", "6"} }
    };

    private static Item modItem(Site s, int k) {
        return BuiltInRegistries.ITEM.getValue(Identifier.parse(MOD_MATERIALS[s.faction == FactionHelper.ABYSSAL ? 0 : 1][k][0]));
    }

    /** What the next step of this bay costs; it grows with each step taken. */
    public static int modNeed(Site s, int k) {
        // The cost grows linearly with the level already reached. Example: iron_block at 8 per
        // step, with the bay at level 2, costs 8 * 3 = 24.
        return Integer.parseInt(MOD_MATERIALS[s.faction == FactionHelper.ABYSSAL ? 0 : 1][k][1]) * (s.mods[k] + 1);
    }

    /** One more step into one bay, paid from the player's inventory (free in creative). */
    public static boolean upgrade(ServerPlayer p, EntityArchitect a, int k) {
        Site s = siteOf(p, a);
        if (s == null || !p.getUUID().equals(a.getOwner()) || !s.everDone || k < 0 || k >= 5) return false;
        // Each bay stops at five steps.
        if (s.mods[k] >= 5) return false;
        Item it = modItem(s, k);
        int need = modNeed(s, k);
        // In creative the check and the payment are both skipped, and the step is still applied.
        if (p.getInventory().countItem(it) < need && !p.isCreative()) {
            Home.say(p, a, Component.translatable("chat.shincolle:hangar.mod.need", need,
                    it.getName(it.getDefaultInstance())));
            return false;
        }
        if (!p.isCreative()) {
            int left = need;
            for (var st : p.getInventory().getNonEquipmentItems()) {
                if (left <= 0) break;
                if (!st.is(it)) continue;
                int take = Math.min(left, st.getCount());
                st.shrink(take);
                left -= take;
            }
            p.getInventory().setChanged();
        }
        s.mods[k]++;
        dirty(p.level().getServer());
        var m = loaded(p.level().getServer(), s);
        // A machine loaded anywhere gets the new levels at once. Otherwise tick() applies them
        // when it is next found.
        if (m != null) {
            m.upgrades(s.mods, CommanderHelper.getLevel(p));
            if (m.level() instanceof ServerLevel sl) sl.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    m.getX(), m.getY() + m.getBbHeight() * 0.5, m.getZ(), 40,
                    m.getBbWidth() * 0.4, m.getBbHeight() * 0.4, m.getBbWidth() * 0.4, 0.1);
        }
        ((ServerLevel) a.level()).playSound(null, a.getX(), a.getY(), a.getZ(),
                SoundEvents.SMITHING_TABLE_USE, SoundSource.NEUTRAL, 1, 1);
        Home.say(p, a, Component.translatable("chat.shincolle:hangar.mod.done",
                Component.translatable("gui.shincolle:mod." + k), s.mods[k]));
        return true;
    }

    // ============ items ====================================================================

    private static boolean carries(ServerPlayer p, Item it) {
        return p.getInventory().countItem(it) > 0;
    }
    private static void giveItem(ServerPlayer p, ItemStack st) {
        var left = st.copy();
        p.getInventory().add(left);
        if (!left.isEmpty()) LegacyEntities.drop(p, left);
    }

    /** Hands over a new remote to an owner without one, once any of their machines has been finished. */
    public static void remote(ServerPlayer p, EntityArchitect a) {
        if (!p.getUUID().equals(a.getOwner()) || carries(p, ModItems.MachineRemote)) return;
        boolean any = false;
        for (var s : sites(p)) any |= s.everDone;
        if (!any) return;
        giveItem(p, new ItemStack(ModItems.MachineRemote));
    }

    // ============ commands ================================================================

    private static void steer(ServerPlayer p, Site s, EntityBoss m) {
        if (m.isDormant()) return;
        // Hold is set or cleared on every call, so leaving HOLD by any command releases it on the
        // next steer.
        m.hold(s.mode == HOLD);
        switch (s.mode) {
            case FOLLOW -> {
                // Too far or in another level: it stops where it is.
                if (m.level() != p.level() || m.distanceToSqr(p) > 96 * 96) {
                    s.mode = STAY; s.stay = m.blockPosition();
                    m.keepTo(s.stay, 22);
                    dirty(p.level().getServer());
                    p.sendSystemMessage(Component.translatable("chat.shincolle:remote.behind",
                            machineName(s), s.stay.getX(), s.stay.getZ()).withStyle(ChatFormatting.YELLOW));
                } else {
                    // Keep its current target while that is near the player, else pick a spot six blocks behind.
                    BlockPos v = m.home();
                    // The current target is kept while it is within 10 blocks of the player. This
                    // avoids repathing every second.
                    if (v == null || v.distSqr(p.blockPosition()) > 10 * 10) {
                        double yaw = Math.toRadians(p.getYRot());
                        // In Minecraft's yaw the player faces (-sin, cos), so (+sin, -cos) is
                        // behind. Example: at yaw 0 the player faces +Z, and the spot is 6 blocks
                        // toward -Z.
                        int x = (int) Math.floor(p.getX() + Math.sin(yaw) * 6);
                        int z = (int) Math.floor(p.getZ() - Math.cos(yaw) * 6);
                        v = new BlockPos(x, p.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
                    }
                    m.keepTo(v, 8);
                }
            }
            // With no stored spot, Stay and Hold anchor wherever the machine stands at that
            // moment.
            case STAY -> m.keepTo(s.stay != null ? s.stay : m.blockPosition(), 22);
            case HOLD -> m.keepTo(s.stay != null ? s.stay : m.blockPosition(), 1); // stand exactly
            default -> { // Guard
                m.keepTo(s.core, 22);
            }
        }
    }

    /** Hold, anchored at the given spot. */
    static void setHold(MinecraftServer server, UUID admiral, Site s, BlockPos spot) {
        s.mode = HOLD;
        s.stay = spot.immutable();
        dirty(server);
        var m = loaded(server, s);
        if (m != null) { m.hold(true); m.keepTo(s.stay, 1); }
    }

    static void setHold(ServerPlayer p, Site s, BlockPos spot) {
        setHold(p.level().getServer(), p.getUUID(), s, spot);
    }

    /** Makes this machine the one that follows; any other follower stays where it is. */
    static void followNow(ServerPlayer p, Site s) {
        MinecraftServer server = p.level().getServer();
        for (var o : sites(p)) if (o != s && o.mode == FOLLOW) {
            var om = loaded(server, o);
            // A follower switched away stays where it is seen. If it is not loaded, it stays at
            // its last known position.
            o.mode = STAY;
            o.stay = om != null ? om.blockPosition() : o.at;
        }
        s.mode = FOLLOW;
        s.stay = null;
        dirty(server);
    }

    /** Where a hold anchors: over the admiral's station if the machine is near it, on the pad if near
     *  that, else where it stands. */
    private static BlockPos holdSpot(MinecraftServer server, UUID admiral, Site s, EntityBoss m) {
        var post = Station.post(server, admiral);
        String dim = m.level().dimension().identifier().toString();
        // The station is tested first, within 24 blocks; then the pad, within 96 blocks.
        if (post != null && post.core != null && dim.equals(post.dim)
                && m.blockPosition().distSqr(post.core) < 24 * 24) return post.core.above();
        if (dim.equals(s.dim) && m.blockPosition().distSqr(s.core) < 96 * 96) return s.core;
        return m.blockPosition();
    }

    public static void command(ServerPlayer p, int no, int act) {
        // Only while the player carries a remote.
        if (p.getInventory().countItem(ModItems.MachineRemote) <= 0) return;
        Site s = byNumber(p, no);
        if (s == null || !s.done()) return;
        MinecraftServer server = p.level().getServer();
        EntityBoss m = loaded(server, s);
        switch (act) {
            case ACT_FOLLOW -> {
                // Follow is refused unless the machine is loaded in the player's level within 96
                // blocks. This matches the range at which steer would drop it back to Stay.
                if (m == null || m.level() != p.level() || m.distanceToSqr(p) > 96 * 96) {
                    p.sendSystemMessage(Component.translatable("chat.shincolle:remote.far", machineName(s))
                            .withStyle(ChatFormatting.YELLOW));
                    break;
                }
                // Only one machine follows at a time.
                for (var o : sites(p)) if (o != s && o.mode == FOLLOW) {
                    var om = loaded(server, o);
                    o.mode = STAY;
                    o.stay = om != null ? om.blockPosition() : o.at;
                }
                s.mode = FOLLOW;
                p.sendSystemMessage(Component.translatable("chat.shincolle:remote.follow", machineName(s))
                        .withStyle(ChatFormatting.AQUA));
            }
            case ACT_GUARD -> {
                // An unloaded machine may still be set to Guard. Only a loaded one far from its
                // pad or in another dimension is refused.
                if (m != null && (!m.level().dimension().identifier().toString().equals(s.dim)
                        || m.blockPosition().distSqr(s.core) > 96 * 96)) {
                    p.sendSystemMessage(Component.translatable("chat.shincolle:remote.toofar", machineName(s))
                            .withStyle(ChatFormatting.YELLOW));
                    break;
                }
                s.mode = GUARD;
                s.stay = null;
                p.sendSystemMessage(Component.translatable("chat.shincolle:remote.guard", machineName(s), s.no)
                        .withStyle(ChatFormatting.AQUA));
            }
            case ACT_STAY -> {
                s.mode = STAY;
                // If the machine is not loaded, the last known position is used. If that is null
                // too, steer falls back to where the machine stands.
                s.stay = m != null ? m.blockPosition() : s.at;
                p.sendSystemMessage(Component.translatable("chat.shincolle:remote.stay", machineName(s))
                        .withStyle(ChatFormatting.AQUA));
            }
            case ACT_BRING -> Teleporter.bring(p, s);
            case ACT_TO_ME -> Station.toMe(p, s);
            case ACT_RECALL -> Station.recall(p, s);
            case ACT_HOLD -> {
                if (m == null) { p.sendSystemMessage(Component.translatable("chat.shincolle:remote.far",
                        machineName(s)).withStyle(ChatFormatting.YELLOW)); break; }
                setHold(p, s, holdSpot(server, p.getUUID(), s, m));
                p.sendSystemMessage(Component.translatable("chat.shincolle:remote.hold", machineName(s))
                        .withStyle(ChatFormatting.AQUA));
            }
            default -> { }
        }
        dirty(server);
        // The machine is looked up again because a transfer to another level replaces it with a
        // new entity and UUID.
        m = loaded(server, s); // a bring may just have moved it
        if (m != null) steer(p, s, m);
        // Bring and To Me do not reopen the remote screen.
        if (act != ACT_BRING && act != ACT_TO_ME) openRemote(p);
    }

    /**
     * Puts a finished machine at a position, in the same level by teleport or in another by respawning it
     * there with its health carried over.
     *
     * @return the machine now at that position, or null if it could not be raised there
     */
    public static EntityBoss transfer(MinecraftServer server, UUID admiral, Site s, ServerLevel to, Vec3 at, float yaw) {
        if (!s.done()) return null;
        EntityBoss m = loaded(server, s);

        // The same level is handled by teleport, which keeps the entity. Any other case, including
        // a machine that is not loaded, discards it and creates a new one.
        if (m != null && m.level() == to) {
            OriginalsHelper.lightBeam(to, m.getX(), m.getY(), m.getZ(), false);
            m.teleportTo(at.x, at.y, at.z);
            m.setYRot(yaw);
            m.getNavigation().stop();
        } else {
            // Health carries over as a fraction, using the saved value when the machine is not
            // loaded.
            float hp = m != null ? m.getHealth() / Math.max(1f, m.getMaxHealth()) : s.health;
            if (m != null) {
                if (m.level() instanceof ServerLevel from) OriginalsHelper.lightBeam(from, m.getX(), m.getY(), m.getZ(), false);
                m.discard();
            }
            Entity e = typeOf(s).create(to, EntitySpawnReason.EVENT);
            if (!(e instanceof EntityBoss b)) return null;
            b.snapTo(at.x, at.y, at.z, yaw, 0);
            // Its home stays the site's core.
            b.setupInHangar(s.core, admiral);
            b.wakeInHangar();
            // The fraction is clamped to 0.05..1 and the result is at least 1 HP. Example: a
            // fraction of 0.02 on a 200 max-health machine becomes 0.05 * 200 = 10.
            b.setHealth(Math.max(1f, b.getMaxHealth() * Math.max(0.05f, Math.min(1f, hp))));
            // The site must name the new UUID, or the load check would discard the new machine as
            // unknown.
            s.machine = b.getUUID();
            to.addFreshEntity(b);
            m = b;
        }
        s.at = BlockPos.containing(at);
        s.atDim = to.dimension().identifier().toString();
        dirty(server);
        OriginalsHelper.lightBeam(to, at.x, at.y, at.z, true);
        return m;
    }

    /** Lends the ready machine to a fight at the given position; it follows the player until sent back. */
    public static EntityBoss bringToFight(ServerPlayer p, ServerLevel level, Vec3 at) {
        Site s = readySite(p);
        if (s == null) return null;
        EntityBoss m = transfer(level.getServer(), p.getUUID(), s, level, at, p.getYRot());
        if (m == null) return null;
        // Other followers go to Stay with their stored spot unchanged. With no spot, steer anchors
        // them where they stand.
        for (var o : sites(p)) if (o != s && o.mode == FOLLOW) o.mode = STAY;
        s.mode = FOLLOW;
        s.avenge = true;
        dirty(level.getServer());
        return m;
    }

    /** Returns every lent machine to its own pad. */
    public static void sendBack(ServerPlayer p) {
        MinecraftServer server = p.level().getServer();
        for (var s : sites(p)) {
            if (!s.avenge) continue;
            s.avenge = false;
            s.mode = GUARD;
            s.stay = null;
            ServerLevel home = level(server, s.dim);
            // An unfinished site is only released from the fight. transfer() would refuse it
            // anyway.
            if (home != null && s.done())
                transfer(server, p.getUUID(), s, home, Vec3.atBottomCenterOf(s.core), 180f);
            dirty(server);
        }
    }

    // ============ the remote ==============================================================

    /** Sends the remote screen its data: each machine's state, plus the nearby pad and station. */
    public static void openRemote(ServerPlayer p) {
        MinecraftServer server = p.level().getServer();
        var t = new CompoundTag();
        var l = new ListTag();
        var pad = Teleporter.near(p);
        for (var s : sites(p)) {
            var c = new CompoundTag();
            c.putInt("No", s.no);
            c.putInt("Kind", s.kind);
            if (s.kind >= 0) c.putString("Type", EntityType.getKey(typeOf(s)).toString());
            c.putString("Name", StoryHelper.json(machineName(s)));
            c.putBoolean("Done", s.done());
            c.putInt("Progress", progress(s));
            c.putInt("Mode", s.mode);
            EntityBoss m = loaded(server, s);
            c.putFloat("Health", m != null ? m.getHealth() / Math.max(1f, m.getMaxHealth()) : s.health);
            if (m != null && m.level() == p.level()) {
                c.putInt("Id", m.getId());
                c.putInt("Dist", (int) Math.sqrt(m.distanceToSqr(p)));
            } else c.putInt("Dist", -1);
            // Where it was last seen.
            if (s.at != null) c.putLong("At", s.at.asLong());
            // HomeDist is -1 when the machine is not loaded and 9999 when it is in another
            // dimension than its pad.
            c.putInt("HomeDist", m == null ? -1
                    : (!m.level().dimension().identifier().toString().equals(s.dim) ? 9999
                    : (int) Math.sqrt(m.blockPosition().distSqr(s.core))));
            // What sending it costs, shown before the player presses.
            if (s.done()) c.putInt("SendCost", Teleporter.cost(typeOf(s)));
            if (pad != null && s.done()) {
                c.putInt("Fits", Teleporter.fits(pad, typeOf(s)) ? 1 : 0);
                c.putInt("Cost", Teleporter.cost(typeOf(s)));
                c.putInt("Need", Teleporter.need(typeOf(s)));
            }
            l.add(c);
        }
        t.put("Machines", l);
        if (pad != null) t.putInt("Pad", pad.size());

        var post = Station.post(p);
        if (post != null && post.core != null) {
            t.putInt("Station", post.level);
            t.putInt("Charge", Math.round(Station.charge(server, post) * 100f));
        }
        t.putInt("Resonite", p.getInventory().countItem(ModItems.ResoniteCrystal));

        var buf = PacketByteBufs.create();
        buf.writeNbt(t);
        ServerPlayNetworking.send(p, REMOTE, buf);
    }

    /** Players whose HUD currently shows machines, so an empty list is sent once to clear it. */
    private static final Set<UUID> HUD_SHOWN = new HashSet<>();

    /** The corner HUD listing the player's machines nearby. */
    private static void hud(ServerPlayer p, ListTag near) {
        // remove() returns true only if the HUD was shown, so an empty list is sent exactly once
        // after machines leave range.
        if (near.isEmpty() && !HUD_SHOWN.remove(p.getUUID())) return; // nothing to show, nothing was shown
        if (!near.isEmpty()) HUD_SHOWN.add(p.getUUID());
        var t = new CompoundTag();
        t.put("Near", near);
        var buf = PacketByteBufs.create();
        buf.writeNbt(t);
        ServerPlayNetworking.send(p, HUD, buf);
    }

    // ============ talk to your technician ===================================================

    /** Fills the engineer's dialog data. */
    public static void dialog(ServerPlayer p, EntityArchitect a, CompoundTag t) {
        Site s = siteOf(p, a);
        // siteOf may return a site within 24 blocks even for an engineer that is not listed in it.
        // Ownership is checked separately.
        boolean mine = s != null && p.getUUID().equals(a.getOwner());
        t.putBoolean("Mine", mine);
        t.putString("Title", StoryHelper.json(Component.translatable("dialog.shincolle.engineer.title")));
        if (!mine) {
            // Someone else's engineer only gives a generic line.
            t.putString("Line", StoryHelper.json(Component.translatable("dialog.shincolle.engineer.other")));
            return;
        }
        var kinds = new ListTag();
        for (var c : ProjectHelper.weapons(s.faction)) {
            var k = new CompoundTag();
            k.putString("Type", EntityType.getKey(ModEntity.type(c)).toString());
            kinds.add(k);
        }
        t.put("Machines", kinds);
        t.putInt("MachineKind", s.kind);
        t.putInt("Stage", s.stage);
        t.putInt("Stages", STAGES);
        t.putInt("Progress", progress(s));
        t.putInt("HangarNo", s.no);
        t.putInt("Hangars", sites(p).size());
        t.putInt("MaxHangars", MAX_MACHINES);
        t.putBoolean("Helped", s.helped);
        t.putInt("NewState", newState(p));
        t.putBoolean("NeedRemote", s.everDone && !carries(p, ModItems.MachineRemote));
        t.putBoolean("CanUpgrade", s.everDone);
        t.putIntArray("Mods", s.mods);
        t.putInt("OwnerLevel", CommanderHelper.getLevel(p));
        var next = new ListTag();
        for (int k = 0; k < 5; k++) {
            var c = new CompoundTag();
            Item it = modItem(s, k);
            c.putString("Item", BuiltInRegistries.ITEM.getKey(it).toString());
            c.putInt("Need", modNeed(s, k));
            c.putInt("Carry", p.getInventory().countItem(it));
            next.add(c);
        }
        t.put("ModNext", next);
        boolean done = s.stage >= STAGES;
        t.putBoolean("Done", done);
        // This matches the condition choose() enforces.
        t.putBoolean("CanChoose", s.stage == 0 && s.have == 0);
        if (!done) {
            Item it = item(s);
            int carry = 0;
            for (var st : p.getInventory().getNonEquipmentItems()) if (st.is(it)) carry += st.getCount();
            t.putString("Item", BuiltInRegistries.ITEM.getKey(it).toString());
            t.putInt("Need", need(s));
            t.putInt("Have", s.have);
            t.putInt("Carry", carry);
            t.putBoolean("CanGive", s.kind >= 0 && carry > 0);
        }
        Component line = s.kind < 0 ? Component.translatable("dialog.shincolle.engineer.choose")
                : done ? Component.translatable("dialog.shincolle.engineer.done", machineName(s))
                : Component.translatable("dialog.shincolle.engineer.building", machineName(s));
        t.putString("Line", StoryHelper.json(line));
    }

    /** Whether another hangar may be started: 0 yes, 1 all hangars in use, 2 one still unfinished,
     *  3 a plan is already carried. */
    public static int newState(ServerPlayer p) {
        // Order matters: a full set reports 1 before an unfinished hangar reports 2, and a carried
        // plan is only reported when a new hangar is otherwise allowed.
        if (sites(p).size() >= MAX_MACHINES) return 1;
        for (var s : sites(p)) if (!s.everDone) return 2;
        if (carries(p, ModItems.HangarPlan)) return 3;
        return 0;
    }

    /** Hands the owner a hangar plan when another hangar may be started. */
    public static void plan(ServerPlayer p, EntityArchitect a) {
        if (sites(p).isEmpty() || !p.getUUID().equals(a.getOwner())) return;
        if (newState(p) != 0) return;
        giveItem(p, new ItemStack(ModItems.HangarPlan));
        Home.say(p, a, Component.translatable("chat.shincolle:hangar.plan"));
    }

    /** Uses a hangar plan on the clicked ground: a new pad near the base, apart from the others. */
    public static boolean planUsed(ServerPlayer p, BlockPos ground) {
        ServerLevel level = p.level();
        var plot = Home.plot(p);
        int state = newState(p);
        // State 3 passes here, since the player is using the plan they carry.
        if (sites(p).isEmpty() || plot == null || !Home.built(p) || state == 1 || state == 2) {
            p.sendSystemMessage(Component.translatable(state == 1 ? "chat.shincolle:hangar.plan.full"
                    : "chat.shincolle:hangar.plan.undone").withStyle(ChatFormatting.YELLOW));
            return false;
        }
        BlockPos core = ground.above();
        // Within reach of the base, in its dimension.
        if (!level.dimension().identifier().toString().equals(plot.dim)
                || Math.hypot(core.getX() - plot.x, core.getZ() - plot.z) > BaseWorks.area(plot) + BASE_REACH) {
            p.sendSystemMessage(Component.translatable("chat.shincolle:hangar.plan.far")
                    .withStyle(ChatFormatting.YELLOW));
            return false;
        }
        // Apart from every other pad.
        for (var s : sites(p))
            if (Math.max(Math.abs(s.core.getX() - core.getX()), Math.abs(s.core.getZ() - core.getZ())) < PAD * 2 + 4) {
                p.sendSystemMessage(Component.translatable("chat.shincolle:hangar.plan.near")
                        .withStyle(ChatFormatting.YELLOW));
                return false;
            }
        BlockState g = level.getBlockState(ground);
        // The clicked block must be solid with no fluid. The core goes on the block above it.
        if (g.getCollisionShape(level, ground).isEmpty() || !g.getFluidState().isEmpty()) {
            p.sendSystemMessage(Component.translatable("chat.shincolle:hangar.plan.ground")
                    .withStyle(ChatFormatting.YELLOW));
            return false;
        }
        var s = lay(level, p, core, plot.dim);
        var e = engineer(level, s, p.getUUID());
        OriginalsHelper.lightBeam(level, e.getX(), e.getY(), e.getZ(), true);
        var line = Component.translatable("chat.shincolle:hangar.arrived.n", s.no);
        Notice.send(p,
                Component.translatable("chat.shincolle:hangar.title.n", s.no), line, e, 0xFFC040);
        p.sendSystemMessage(line.copy().withStyle(ChatFormatting.GOLD));
        return true;
    }

    /** Finishes the first unfinished hangar at once, or the first hangar if all are finished. */
    public static void finishNow(ServerPlayer p) {
        Site s = null;
        // The first unfinished site in list order is taken; if every site is finished, the first
        // site is used again.
        for (var o : sites(p)) if (!o.done() && s == null) s = o;
        if (s == null) s = site(p);
        if (s == null) return;
        // A site with no kind is given kind 0, since done() requires a kind.
        if (s.kind < 0) s.kind = 0;
        s.stage = STAGES;
        s.have = 0;
        dirty(p.level().getServer());
        ServerLevel level = level(p.level().getServer(), s.dim);
        // The machine is woken in the site's own level.
        if (level != null) wake(p, level, s);
    }
}
