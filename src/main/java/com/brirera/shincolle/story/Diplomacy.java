/*
 * Runs the treaty cycle between an admiral and the opposing faction, keeping its state in the
 * player's StoryData.Story. envoyId, envoyUntil and envoyDays describe a pending offer, and
 * peaceUntil and peaceDays a signed one. A once-a-second server tick times out unanswered offers,
 * ends lapsed peace with an invasion, and turns arrival at a truce meeting built by truceOp into
 * an offer. offer spawns an inert enemy ship as envoy, and accept or refuse dismiss it through
 * leave. A death hook calls broken when an enemy garrison member dies while the admiral
 * Battle.admiralOf links to the killer is at peace. A load hook discards envoy entities that no
 * online player's envoyId names.
 */
package com.brirera.shincolle.story;

import com.brirera.shincolle.capability.OriginalsData;
import com.brirera.shincolle.compat.LegacyEntities;
import com.brirera.shincolle.crafting.ShipCalc;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.boss.EntityBoss;
import com.brirera.shincolle.init.ModEntity;
import com.brirera.shincolle.npc.CaptainHelper;
import com.brirera.shincolle.utility.FactionHelper;
import com.brirera.shincolle.utility.OriginalsHelper;
import com.brirera.shincolle.utility.SafeTick;
import com.brirera.shincolle.worldgen.Spawns;
import com.brirera.shincolle.worldgen.road.SiteIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The treaty offer: an enemy envoy arrives and the admiral signs or refuses.
 * Killing the enemy garrison while at peace breaks the treaty.
 */
public final class Diplomacy {
    /**
     * Envoys are recognised by this tag together with the UUID stored in envoyId, both in the load
     * hook and in isEnvoyOf.
     */
    public static final String ENVOY_TAG = "sc_envoy";

    public static final int MIN_LEVEL = 60;

    /** Most days of peace an envoy offers. */
    public static final int MAX_DAYS = 5;

    /** Why the envoy came; picks the envoy's dialog line. */
    public static final int WHY_MACHINE = 0;
    public static final int WHY_LOSSES = 1;
    public static final int WHY_ASKED = 2;
    public static final int WHY_FIRST = 3;

    /**
     * accept sets peaceUntil to this value, which lies beyond any reachable game time. atPeace
     * therefore stays true, and the expiry branch in tick stays idle, until peaceUntil is lowered,
     * as broken does.
     */
    public static final long FOREVER = Long.MAX_VALUE / 4;
    /**
     * Durations are in server ticks at 20 per second. ANSWER gives the admiral 3600 ticks, three
     * minutes, to answer, and NEXT pushes envoyAt 72000 ticks, one hour, ahead when peace lapses.
     */
    public static final long ANSWER = 3600;
    public static final long NEXT = 72_000;
    public static final long REFUSED = 3600;
    public static final float AFTER_DEFENSE = 0.35f;

    private Diplomacy() {}

    public static void init() {
        ServerTickEvents.END_SERVER_TICK.register(server -> SafeTick.run("diplomacy", () -> {
            // Runs once every 20 ticks, at offset 11 within each second.
            if (server.getTickCount() % 20 != 11) {
                return;
            }
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                tick(p);
            }
        }));
        // Breaking the treaty: killing the enemy garrison while at peace.
        ServerLivingEntityEvents.AFTER_DEATH.register((e, src) -> {
            if (e.level().isClientSide() || e.level().getServer() == null) {
                return;
            }
            // The attacking entity is tried first; kill credit is used when the damage source has
            // none.
            ServerPlayer p = Battle.admiralOf(e.level().getServer(),
                    src.getEntity() != null ? src.getEntity() : e.getKillCredit());
            if (p == null || !atPeace(p)) {
                return;
            }
            int enemy = 1 - FactionHelper.faction(p);
            // Only the opposing garrison counts, and scouts or raiders carrying the garrison tag
            // are exempt, so killing them leaves the treaty standing.
            if (!e.entityTags().contains(Battle.garrisonTag(enemy))
                    || e.entityTags().contains("sc_scout")
                    || e.entityTags().contains("shincolle_raid")) {
                return;
            }
            broken(p, "");
        });
        // Envoys no online admiral is waiting on are removed.
        ServerEntityEvents.ENTITY_LOAD.register((e, level) -> {
            if (!e.entityTags().contains(ENVOY_TAG)) {
                return;
            }
            for (ServerPlayer p : level.getServer().getPlayerList().getPlayers()) {
                // An envoy whose admiral is offline matches no one and is discarded too; tick
                // later clears that admiral's stale record.
                if (e.getUUID().toString().equals(StoryHelper.story(p).envoyId)) {
                    return;
                }
            }
            e.discard();
        });
    }

    /** Signed and still holding? */
    public static boolean atPeace(ServerPlayer p) {
        // Uses overworld game time, so peace holds the same in every dimension.
        return p.level().getServer().overworld().getGameTime() < StoryHelper.story(p).peaceUntil;
    }

    /** May an envoy open talks? */
    public static boolean talks(ServerPlayer p) {
        StoryData.Story s = StoryHelper.story(p);
        long now = p.level().getServer().overworld().getGameTime();
        // now >= peaceUntil means no treaty is running, and an empty envoyId means no offer is
        // pending.
        return Home.built(p) && FactionHelper.faction(p) != FactionHelper.NONE && !War.atWar(p)
                && now >= s.peaceUntil
                && s.envoyId.isEmpty()
                && !Invasion.is(s.mission);
    }

    private static void tick(ServerPlayer p) {
        if (Prologue.busy(p)) return;
        StoryData.Story s = StoryHelper.story(p);
        long now = p.level().getServer().overworld().getGameTime();
        if (!s.envoyId.isEmpty()) {
            Entity e = envoy(p);
            // Example: with envoyUntil at 10000 and the admiral returning at 12000 in the
            // overworld with the envoy not loaded, the record is dropped silently and War.refused
            // is not called. If the envoy is loaded, the admiral is in another dimension, or less
            // than 200 ticks have passed, the offer counts as refused instead.
            if (e == null && p.level() == p.level().getServer().overworld()
                    && now > s.envoyUntil + 200) {
                // The envoy is gone: drop the record.
                clearEnvoy(p);
            } else if (now > s.envoyUntil) {
                p.sendSystemMessage(Component.translatable("chat.shincolle:treaty.silence")
                        .withStyle(ChatFormatting.RED));
                refuse(p);
            }
            return;
        }
        // peaceUntil of 0 means no treaty was ever signed or it was already ended, so this branch
        // fires once per lapse.
        if (s.peaceUntil > 0 && now >= s.peaceUntil) {
            int days = s.peaceDays;
            s.peaceUntil = 0;
            s.envoyAt = now + NEXT;
            StoryHelper.markDirty(p);
            Notice.send(p, Component.translatable("chat.shincolle:treaty.over.title"),
                    Component.translatable("chat.shincolle:treaty.over"),
                    null, 0xFF6060);
            p.sendSystemMessage(Component.translatable("chat.shincolle:treaty.over")
                    .withStyle(ChatFormatting.RED));
            // The enemy strikes once the peace is over.
            Invasion.bigNear(p, p.blockPosition(), 3600, Math.max(1, days));
            return;
        }
        // Reaching the truce meeting brings the envoy.
        princesses:
        {
            StoryData.Mission mu = s.mission;
            // A type 1 mission with the Truce flag is what truceOp builds.
            if (!(mu.active() && mu.type == 1)) break princesses;
            // The admiral must be within 18 blocks horizontally of the meeting point and in the
            // mission's dimension.
            if (mu.extra.getBooleanOr("Truce", false)
                    && StoryHelper.here(p, mu)
                    && Math.hypot(p.getX() - mu.x, p.getZ() - mu.z) < 18.0
                    && p.level().dimension().identifier().toString().equals(mu.dim)) {
                StoryHelper.completeOnly(p);
                // WHY_ASKED makes offer skip the talks check, so the meeting still brings an envoy
                // during war or an invasion mission.
                offer(p, Diplomacy.WHY_ASKED);
            }
        }
    }

    public static void afterDefense(ServerPlayer p) {
    }

    /** Sends an enemy envoy. {@code why} picks the envoy's dialog line. */
    public static boolean offer(ServerPlayer p, int why) {
        MinecraftServer server = p.level().getServer();
        int my = FactionHelper.faction(p);
        // The envoy is spawned in the overworld, and envoy() looks for it only there.
        if (my == FactionHelper.NONE || p.level() != server.overworld() || !StoryHelper.story(p).envoyId.isEmpty()) {
            return false;
        }
        if (why != WHY_ASKED && !talks(p)) {
            return false;
        }
        ServerLevel level = p.level();
        int enemy = 1 - my;
        PlayableShipEntity ship = original(level, enemy);
        if (ship == null) {
            return false;
        }
        BlockPos at = Battle.ground(level, p.getX(), p.getZ(), p.getBlockY(),
                4.0, 8.0, 24, null);
        // With no ground found, the envoy stands three blocks toward +x of the player.
        if (at == null) {
            at = p.blockPosition().offset(3, 0, 0);
        }
        CaptainHelper.makeCaptain(ship, enemy, at, 60);
        // An envoy is not an enemy to anyone.
        ship.removeTag(Battle.garrisonTag(enemy));
        ship.removeTag(Battle.garrisonTag(my));
        ship.addTag(ENVOY_TAG);
        ship.setPermanentlyInvulnerable(true);
        ship.setNoAi(true);
        // Minecraft yaw 0 faces +z and -90 faces +x. A player 5 blocks toward +x gives atan2(-5,
        // 0) = -90, so the envoy faces the player.
        float yaw = (float) Math.toDegrees(Math.atan2(
                -(p.getX() - (at.getX() + 0.5)), p.getZ() - (at.getZ() + 0.5)));
        ship.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, yaw, 0f);
        ship.setYHeadRot(yaw);
        ship.setYBodyRot(yaw);
        StoryData.Story s = StoryHelper.story(p);
        // Set before spawning so that the load hook, which discards envoys no envoyId names, finds
        // this one; it is cleared again if the spawn fails.
        s.envoyId = ship.getUUID().toString();
        if (!level.addFreshEntity(ship)) {
            s.envoyId = "";
            return false;
        }
        Tempo.evented(p, server.overworld().getGameTime());
        OriginalsHelper.lightBeam(level, ship.getX(), ship.getY(), ship.getZ(), true);
        long now = server.overworld().getGameTime();
        s.envoyUntil = now + ANSWER;
        s.envoyWhy = why;
        // nextInt(4) yields 0 to 3, so an envoy offers 2 to 5 days.
        s.envoyDays = Math.max(2, Math.min(MAX_DAYS, 2 + p.getRandom().nextInt(4)));
        StoryHelper.markDirty(p);
        Component title = Component.translatable("chat.shincolle:treaty.envoy.title",
                FactionHelper.factionName(enemy));
        Notice.send(p, title, Component.translatable("chat.shincolle:treaty.envoy"),
                ship, 0x9FD8FF);
        p.sendSystemMessage(title.copy().withStyle(ChatFormatting.AQUA));
        p.sendSystemMessage(Component.translatable("chat.shincolle:treaty.envoy")
                .withStyle(ChatFormatting.GRAY));
        level.playSound(null, ship.getX(), ship.getY(), ship.getZ(),
                SoundEvents.BELL_BLOCK, SoundSource.NEUTRAL, 1.2f, 1.4f);
        StoryHelper.sync(p);
        return true;
    }

    /**
     * Picks a random original of the given faction that has no OriginalsData entry, or a released
     * one, and that Prologue has not reserved. Returns it created but not yet added to the level.
     * Returns null if none is free, the type name is unknown, or the entity is not a
     * PlayableShipEntity.
     */
    private static PlayableShipEntity original(ServerLevel level, int faction) {
        int[] pool = Spawns.originalsOf(faction);
        List<Integer> free = new ArrayList<>();
        OriginalsData od = OriginalsData.get(level.getServer());
        for (int id : pool) {
            OriginalsData.Entry e = od.get(id);
            if ((e == null || e.released) && !Prologue.reserved(id)) {
                free.add(id);
            }
        }
        if (free.isEmpty()) {
            return null;
        }
        int cls = free.get(level.getRandom().nextInt(free.size()));
        EntityType<?> t = LegacyEntities.type(ShipCalc.getEntityToSpawnName(cls));
        Entity e = t == null ? null : t.create(level, EntitySpawnReason.EVENT);
        return e instanceof PlayableShipEntity s ? s : null;
    }

    /** The admiral's envoy, if loaded and alive. */
    public static Entity envoy(ServerPlayer p) {
        String id = StoryHelper.story(p).envoyId;
        if (id.isEmpty()) {
            return null;
        }
        try {
            // A malformed stored id makes UUID.fromString throw, which is treated as no envoy.
            Entity e = p.level().getServer().overworld().getEntity(UUID.fromString(id));
            return e != null && e.isAlive() ? e : null;
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    public static boolean isEnvoyOf(ServerPlayer p, Entity e) {
        // Requires both the tag and this admiral's stored UUID, so another admiral's envoy does
        // not count.
        return e != null
                && e.entityTags().contains(ENVOY_TAG)
                && e.getUUID().toString().equals(StoryHelper.story(p).envoyId);
    }

    /** Sign the treaty. */
    public static void accept(ServerPlayer p) {
        StoryData.Story s = StoryHelper.story(p);
        if (s.envoyId.isEmpty()) {
            return;
        }
        int days = Math.max(1, s.envoyDays);
        s.peaceUntil = FOREVER;
        s.peaceDays = days;
        s.threatUntil = 0;
        s.realAt = 0;
        s.revengeFrom = "";
        // The treaty ends any standing order to fight.
        if (s.mission.active() && (s.mission.type == 3
                || Invasion.is(s.mission))) {
            if (Invasion.is(s.mission)) {
                Invasion.ended(p, s.mission);
            }
            s.mission = new StoryData.Mission();
            p.sendSystemMessage(Component.translatable("chat.shincolle:treaty.orderends")
                    .withStyle(ChatFormatting.GRAY));
        }
        StoryHelper.markDirty(p);
        // envoy(p) is read here, before leave discards the entity and clears envoyId, so the
        // notice can still point at it.
        Notice.send(p, Component.translatable("chat.shincolle:treaty.signed.title"),
                Component.translatable("chat.shincolle:treaty.signed"),
                envoy(p), 0x7CFC9A);
        p.sendSystemMessage(Component.translatable("chat.shincolle:treaty.signed")
                .withStyle(ChatFormatting.GREEN));
        p.level().playSound(null, p.blockPosition(), SoundEvents.PLAYER_LEVELUP,
                SoundSource.PLAYERS, 0.7f, 1.4f);
        leave(p);
        Campaign.renew(p);
        StoryHelper.sync(p);
    }

    /** Refuse the offer and send the envoy away. */
    public static void refuse(ServerPlayer p) {
        StoryData.Story s = StoryHelper.story(p);
        if (s.envoyId.isEmpty()) {
            return;
        }
        StoryHelper.markDirty(p);

        p.sendSystemMessage(Component.translatable("chat.shincolle:treaty.refused", 3L)
                .withStyle(ChatFormatting.DARK_RED));
        leave(p);
        // leave runs first, so the envoy record is already cleared when the war logic reacts.
        War.refused(p);
    }

    /** Peace broken. {@code placeJson} is passed on to the war. */
    public static void broken(ServerPlayer p, String placeJson) {
        StoryData.Story s = StoryHelper.story(p);
        // The early return makes later garrison deaths after the breach cost merit only once.
        if (!atPeace(p)) {
            return;
        }
        s.peaceUntil = 0;
        StoryHelper.markDirty(p);
        FactionHelper.loseMerit(p, 30);
        Notice.send(p, Component.translatable("chat.shincolle:treaty.broken.title"),
                Component.translatable("chat.shincolle:treaty.broken"),
                null, 0xFF3030);
        p.sendSystemMessage(Component.translatable("chat.shincolle:treaty.broken")
                .withStyle(ChatFormatting.DARK_RED));
        War.broken(p, placeJson);
    }

    /** The envoy leaves in a light beam, if loaded. */
    private static void leave(ServerPlayer p) {
        Entity e = envoy(p);
        if (e != null) {
            OriginalsHelper.lightBeam((ServerLevel) e.level(), e.getX(), e.getY(), e.getZ(), false);
            e.discard();
        }
        // The record is cleared even when the envoy is unloaded; that entity is discarded by the
        // load hook when its chunk loads again.
        clearEnvoy(p);
    }

    private static void clearEnvoy(ServerPlayer p) {
        StoryData.Story s = StoryHelper.story(p);
        s.envoyId = "";
        s.envoyUntil = 0;
        StoryHelper.markDirty(p);
        // Clients are synced because envoy state changes what they show.
        StoryHelper.sync(p);
    }

    /**
     * Truce operation: a meeting point part way toward the nearest enemy site.
     */
    public static StoryData.Mission truceOp(ServerPlayer p, int faction) {
        ServerLevel ow = p.level().getServer().overworld();
        if (p.level() != ow) {
            return null;
        }
        SiteIndex.Site foe = StoryHelper.site(ow, p.blockPosition(), 1 - faction, 100, 2500,
                k -> true);
        if (foe == null) {
            return null;
        }
        double dx = foe.x() - p.getX();
        double dz = foe.z() - p.getZ();
        double d = Math.hypot(dx, dz);
        // The meeting is 60% of the way to the site, capped at 500 blocks. A site 1000 blocks away
        // puts it 500 out, and one 300 away puts it 180 out.
        double go = Math.min(d * 0.6, 500);
        int x = (int) Math.floor(p.getX() + dx / d * go);
        int z = (int) Math.floor(p.getZ() + dz / d * go);
        StoryData.Mission m = new StoryData.Mission();
        m.type = 1;
        m.faction = faction;
        m.x = x;
        m.z = z;
        // The surface height ignores leaves, so the marker sits on ground or water rather than on
        // a canopy.
        m.y = ow.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        m.dim = ow.dimension().identifier().toString();
        m.place = StoryHelper.json(Component.translatable("story.shincolle.place.meeting"));
        m.extra.putString("PlaceTo", StoryHelper.json(
                Component.translatable("story.shincolle.placeto.meeting")));
        m.giver = StoryHelper.json(Component.translatable("story.shincolle.giver.table"));
        m.emeralds = 4;
        m.merit = 10;
        m.exp = 30;
        m.trust = 2;
        // This flag is what tick checks before turning arrival into an offer.
        m.extra.putBoolean("Truce", true);
        return m;
    }

    /** Fills the envoy dialog data. */
    public static void dialog(ServerPlayer p, Entity npc, CompoundTag tag) {
        StoryData.Story s = StoryHelper.story(p);
        int faction = FactionHelper.faction(p);
        // A negative faction is clamped to 0, so the enemy shown is faction 1.
        int enemy = 1 - Math.max(0, faction);
        boolean hers = isEnvoyOf(p, npc);
        tag.putBoolean("Hers", hers);
        tag.putString("Title", StoryHelper.json(Component.translatable(
                "dialog.shincolle.envoy.title", FactionHelper.factionName(enemy))));
        // envoyWhy is clamped to 0–3, so the key is always one of dialog.shincolle.envoy.0 to .3.
        tag.putString("Line", StoryHelper.json(Component.translatable(hers
                ? "dialog.shincolle.envoy." + Math.max(0, Math.min(3, s.envoyWhy))
                : "dialog.shincolle.envoy.other")));
        tag.putInt("Strikes", s.strikes);
        tag.putInt("Days", Math.max(1, s.envoyDays));
        // Remaining answer time in seconds, never negative. Example: 1250 ticks left gives 62.
        tag.putInt("Left", (int) Math.max(0, (s.envoyUntil
                - p.level().getServer().overworld().getGameTime()) / 20));
        tag.putInt("EnemyFaction", enemy);
        // The enemy fleet, growing with the story tier.
        int tier = Math.max(1, Math.min(4, StoryHelper.tier(p)));
        int soldiers = 0;
        int captains = 0;
        for (int w = 1; w <= 3; w++) {
            soldiers += Math.min(16, 4 + 2 * tier + 2 * (w - 1) + 2) - 1
                    - (w >= 2 ? 1 : 0);
            captains += w >= 2 ? 2 : 1;
        }
        ListTag fleet = new ListTag();
        fleet.add(unit("shincolle:entitysoldiermob", soldiers, 0));
        fleet.add(unit("shincolle:entitysoldiermob", captains, 2));
        if (Power.level(p) >= 90) {
            List<Class<? extends EntityBoss>> l = ProjectHelper.weapons(enemy);
            EntityType<?> type = ModEntity.type(
                    l.get(Math.floorMod(npc.getUUID().hashCode(), l.size())));
            fleet.add(unit(EntityType.getKey(type).toString(), 1,
                    9));
        }
        tag.put("Fleet", fleet);
    }

    /**
     * Builds one fleet entry for the dialog: entity id, how many, and a rank value.
     */
    private static CompoundTag unit(String type, int count, int rank) {
        CompoundTag u = new CompoundTag();
        u.putString("Type", type);
        u.putInt("Count", count);
        u.putInt("Rank", rank);
        return u;
    }
}
