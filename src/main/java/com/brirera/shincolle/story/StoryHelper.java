/*
 * Runs each player's story missions. It hands them out on request or by radio, tracks them every
 * server tick, pays out on turn-in or on a battle, mine or base result, and fails them after
 * deaths, with a follow-up report or revenge mission. A request goes through whenKnown (a
 * background scan of the site index) to orderNow and orderVaried. From there it reaches one of the
 * mission builders (courier, war, project, loot, meetCaptain), and each of these ends in assign().
 * assign() either stores the mission or, inside capture(), only collects it for a preview.
 * Per-player state lives in the persisted StoryData.Story, and every change to it is followed by
 * dirty(). Guide entities are kept in the in-memory GUIDES map. The client's waypoint is rebuilt
 * by checkpoint() and pushed by sync() after each change.
 */
package com.brirera.shincolle.story;

import com.brirera.shincolle.capability.OriginalsData;
import com.brirera.shincolle.capability.RaidData;
import com.brirera.shincolle.compat.LegacyEffects;
import com.brirera.shincolle.compat.LegacyEntities;
import com.brirera.shincolle.compat.LegacyWorld;
import com.brirera.shincolle.compat.net.PacketByteBufs;
import com.brirera.shincolle.compat.net.ServerPlayNetworking;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.other.EntityTransportPlane;
import com.brirera.shincolle.entity.soldier.EntityCampLeader;
import com.brirera.shincolle.entity.soldier.EntityScientist;
import com.brirera.shincolle.handler.ConfigHandler;
import com.brirera.shincolle.init.MaleVoices;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.npc.NpcDialog;
import com.brirera.shincolle.npc.QuestHelper;
import com.brirera.shincolle.utility.CommanderHelper;
import com.brirera.shincolle.utility.EntityHelper;
import com.brirera.shincolle.utility.FactionHelper;
import com.brirera.shincolle.utility.OriginalsHelper;
import com.brirera.shincolle.utility.RecipeGrid;
import com.brirera.shincolle.utility.SafeTick;
import com.brirera.shincolle.worldgen.SiteLights;
import com.brirera.shincolle.worldgen.SitePiece;
import com.brirera.shincolle.worldgen.road.SiteIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Story missions: giving them out, tracking them, completing and failing them,
 * and the guide that leads a new player to their faction.
 */
public final class StoryHelper
{
    /**
     * Everything here is static, and the private constructor keeps the class from being
     * instantiated.
     */
    private StoryHelper() {}

    /**
     * Channel id on which sync() sends the checkpoint() tag to the client.
     */
    public static final Identifier WAYPOINT = Identifier.fromNamespaceAndPath("shincolle", "waypoint");

    /**
     * Codes stored in Mission.type. plan() picks among them from a roll, and title(), describe(),
     * icon() and the tick loop all switch on them; any code they do not list falls to their
     * default branch.
     */
    public static final int GUIDE = 0, REPORT = 1, SUPPLY = 2, ATTACK = 3, DEFEND = 4,
            PROJECT = 5, EXPLORE = 6, RECON = 7, PATROL = 8, BASE = 9, MINE = 10;

    /**
     * onFell() fails an ordinary mission when its death count reaches this value, so the third
     * death ends it. complete() cuts the reward by a quarter per death, which at three deaths
     * reaches the 0.25 floor.
     */
    public static final int MAX_DEATHS = 3;
    /** Distance at which a guided player counts as arrived. */
    public static final int ARRIVE = 40;
    /** Search radii for nearby and far settlements. */
    static final int NEAR = 300;
    /**
     * courier() first searches between NEAR and FAR from the giver and then between 120 and FAR.
     * war() and loot() use 150 to FAR, revengeLater() searches at least FAR, and the failure
     * report in onFell() prefers a site beyond NEAR.
     */
    static final int FAR = 2500;

    /** Guide narration: number of tips and ticks between them. */
    public static final int GUIDE_TIPS = 6;
    /**
     * At 300 ticks apart the six automatic tips span about 1800 ticks. Clicking the guide adds
     * extra lines and pushes the next automatic tip back.
     */
    public static final int GUIDE_TIP_EVERY = 300;

    /** The guide entity currently walking with each player. */
    private static final Map<UUID, Entity> GUIDES = new HashMap<>();
    /**
     * Entity tag that marks a spawned guide; strayGuide(), isGuide() and keepGuide() read or clear
     * it.
     */
    public static final String GUIDE_TAG = "shincolle_guide";

    public static void init()
    {
        ServerTickEvents.END_SERVER_TICK.register(server -> SafeTick.run("story", () -> tick(server)));
        // The waypoint sync on join is queued as a later server task rather than sent inside the
        // join callback.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                server.execute(() -> sync(handler.player)));
        // A guide never outlives its player's connection; it is discarded as soon as the player
        // leaves.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                removeGuide(handler.player.getUUID()));
        // A death counts against the running mission, and the new body needs its
        // waypoint again.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldP, newP, alive) ->
        {
            // Fabric's alive flag is true when the player returns from the End, so only a real
            // death counts against the mission. The death position is taken from the old body.
            if (!alive) onFell(newP, oldP.position());
            sync(newP);
        });
        // Guides left over from an earlier session are removed when they load.
        ServerEntityEvents.ENTITY_LOAD.register((e, level) ->
        {
            // A tagged guide that is still tracked in GUIDES is the current guide and is kept.
            if (strayGuide(e)) e.discard();
        });
        // The sibling story systems are initialised after this class's own hooks, in the order
        // listed.
        Expedition.init();
        Bond.init();
        Battle.init();
        Advisor.init();
        Mine.init();
        Garrison.init();
        Home.init();
        BaseWorks.init();
        Settlement.init();
        Barracks.init();
        Campaign.init();
        Invasion.init();
        Wreck.init();
        Diplomacy.init();
        Hangar.init();
        Teleporter.init();
        Reactor.init();
        Stasis.init();
        Training.init();
        BaseTasks.init();
        War.init();
        NextStep.init();
        Station.init();
        Airways.init();
        Unrest.init();
        SiteLights.init();
        Avenge.init();
        Prologue.init();
        Film.init();
        RecipeGrid.init();
        Mark.init();
        Talk.init();
    }

    /**
     * Every read of a player's story goes through here, and the returned object is live: a change
     * made to it persists only after a following dirty() call.
     */
    public static StoryData.Story story(ServerPlayer p)
    {
        return StoryData.get(p.level().getServer()).get(p.getUUID());
    }

    /**
     * Marks the whole server-wide StoryData for saving, not a single player's entry.
     */
    private static void dirty(ServerPlayer p)
    {
        StoryData.get(p.level().getServer()).setDirty();
    }

    /** For the mission files: persist a story change made outside here. */
    static void markDirty(ServerPlayer p) { dirty(p); }

    /** Gives the admiral cannon, once per player. */
    public static void giveCannon(ServerPlayer p)
    {
        StoryData.Story s = story(p);
        // The flag is set and saved before the item is given, so a repeated call returns here and
        // the cannon is handed out once per player.
        if (s.cannon) return;
        s.cannon = true;
        dirty(p);
        // give() drops whatever does not fit in the inventory at the player's feet.
        give(p, new ItemStack(ModItems.AdmiralCannon));
        // Unlock its recipe as well.
        p.awardRecipesByKey(List.of(ResourceKey.create(
                Registries.RECIPE, Identifier.fromNamespaceAndPath("shincolle", "admiral_cannon"))));
        Notice.send(p, Component.translatable("item.shincolle:AdmiralCannon"),
                Component.translatable("chat.shincolle:cannon.given"), null, 0xFFD24A);
    }

    /** Completes the mission without a turn-in and without a radio order. */
    public static void completeOnly(ServerPlayer p)
    {
        // With no NPC, complete() names the stored giver in its messages.
        complete(p, null);
    }

    /** Battle won: clear orders, then take the next from HQ (no turn-in needed). */
    static void completeBattle(ServerPlayer p)
    {
        // Read before complete(), because complete() replaces the mission with an empty one.
        int faction = story(p).mission.faction;
        // The tier is read before the win counts; complete() reads it only after.
        int before = tier(p);
        // A first win can satisfy ready() (wins > 0), which lifts tier() from 0. For example, an
        // armed player with 5 missions done goes from tier 0 to tier 1 right here. complete()
        // reads its own "before" tier after this line, so it would not announce that jump.
        story(p).wins++;
        int won = tier(p);
        complete(p, null);
        // complete() announces only a rise past won; a rise from the win itself is announced here.
        if (won > before && tier(p) == won)
            p.sendSystemMessage(Component.translatable("chat.shincolle:story.tier." + won)
                    .withStyle(ChatFormatting.GOLD));
        // The radio order follows the payout and reuses the faction read before complete().
        orderByRadio(p, faction);
    }

    /**
     * Asks HQ by radio for the next mission, if none is active and the faction is
     * the player's own.
     */
    public static void orderByRadio(ServerPlayer p, int faction)
    {
        // Silently does nothing when a mission is running or the faction is not the player's
        // current one. A negative faction means none.
        if (story(p).mission.active()) return;
        if (faction < 0 || FactionHelper.faction(p) != faction) return;
        // While the campaign gives the orders, it is renewed instead.
        if (Campaign.commands(p))
        {
            Campaign.renew(p);
            p.sendSystemMessage(Component.translatable("chat.shincolle:campaign.ops")
                    .withStyle(ChatFormatting.DARK_AQUA));
            return;
        }
        // Only as many radio orders as the chain has left.
        StoryData.Story run = story(p);
        // chainLeft is spent before the search, so a search that finds nothing still uses up one
        // order. cancel() sets chainLeft to 0, which ends the chain.
        if (run.chainLeft <= 0) return;
        run.chainLeft--;
        dirty(p);
        p.sendSystemMessage(Component.translatable("chat.shincolle:story.radio")
                .withStyle(ChatFormatting.DARK_AQUA));
        // Outside the overworld the search starts from the overworld spawn, because sites are only
        // indexed in the overworld.
        BlockPos at = p.level() == p.level().getServer().overworld()
                ? p.blockPosition()
                : LegacyWorld.spawnPos(p.level().getServer().overworld());
        // With all set to true, whenKnown() scans every ring and reaches the full radius. The
        // callback ignores the reach value, and the player acts as the giver, so no leader
        // cooldown applies.
        whenKnown(p.level().getServer(), at, -1, ProjectHelper.eligible(p) ? 5000.0 : 2500.0, true, reach ->
        {
            // The scan finishes later on the server thread. By then the player may have left or
            // taken a mission some other way, so both are checked again.
            if (p.isRemoved() || story(p).mission.active()) return;
            if (!orderNow(p, p, faction) || !story(p).mission.active()) return;
            // The builders stored the player's own name as giver. For a radio order it is replaced
            // with the faction HQ, and only when a mission was really assigned.
            story(p).mission.giver = json(Component.translatable("story.shincolle.giver.hq." + faction));
            dirty(p);
        });
    }

    /** Campaign chapters 0-2. */
    public static boolean learning(ServerPlayer p)
    {
        // True only for campaign chapters 0, 1 and 2.
        int ch = Campaign.chapter(p);
        return ch == 0 || ch == 1 || ch == 2;
    }

    public static String kindOf(SiteIndex.Site s)
    {
        // A SitePiece carries its own kind string. Other sites count as a citadel when siteKind is
        // 0 and as a city otherwise; site() drops siteKind 2 before it gets here.
        if (s.info() instanceof SitePiece sp) return sp.kind;
        return s.info().siteKind() == 0 ? "citadel" : "city";
    }

    /** Nearest settlement of the faction within range. */
    public static SiteIndex.Site site(ServerLevel ow, BlockPos near, int faction, double min, double max)
    {
        // Same search with no kind filter.
        return site(ow, near, faction, min, max, k -> true);
    }

    /** Places worked recently, penalised in site() (see StoryData.Story.recentPlaces). */
    private static final ThreadLocal<Set<Long>> AVOID = new ThreadLocal<>();
    /**
     * Added to a recent site's distance for comparison only. For example, a recent site 200 away
     * scores 800 and loses to a fresh one at 700, but beats a fresh one at 900.
     */
    private static final double AVOID_COST = 600;
    /**
     * Ticks a giver other than the player rests after handing out an order. order() shows the rest
     * left in whole minutes of 1200 ticks.
     */
    public static final long LEADER_REST = 12000L;

    public static SiteIndex.Site site(ServerLevel ow, BlockPos near, int faction, double min, double max,
            Predicate<String> kinds)
    {
        // Returns the nearest matching site, ties going to the first found, or null when none
        // passes. min and max bound the true horizontal distance, which is checked before the
        // penalty, so a penalised site is never pushed out of range.
        SiteIndex idx = SiteIndex.places(ow);
        SiteIndex.Site best = null;
        double bd = Double.MAX_VALUE;
        Set<Long> avoid = AVOID.get();
        // The index is queried over a square whose half-side is capped at 6000. The circular
        // min/max test further down trims it to a ring.
        int r = (int) Math.min(6000, max);
        // A captured site belongs to its taker, not to its original faction.
        SiteState state = SiteState.get(ow.getServer());
        for (SiteIndex.Site st : idx.sites(near.getX() - r, near.getZ() - r, near.getX() + r, near.getZ() + r))
        {
            // Sites are keyed by the floor of their coordinates here and in every other SiteState
            // lookup. A taker of -1 or lower means the site is still held by its original faction.
            int taker = state.takenBy((int) Math.floor(st.x()), (int) Math.floor(st.z()));
            int owner = taker >= 0 ? taker : st.info().siteFaction();
            if (owner != faction) continue;
            // Sites of kind 2 are never mission targets.
            if (st.info().siteKind() == 2) continue;
            if (state.isDefeated((int) Math.floor(st.x()), (int) Math.floor(st.z())))
                continue;
            if (!kinds.test(kindOf(st))) continue;
            double d = Math.hypot(st.x() - near.getX(), st.z() - near.getZ());
            // The range is tested before the avoid penalty is added.
            if (d < min || d > max) continue;
            // Recently worked places lose the comparison, not the search: they win
            // again only when nothing else stands in range.
            if (avoid != null && avoid.contains(StoryData.Story.place(
                    (int) Math.floor(st.x()), (int) Math.floor(st.z()))))
                d += AVOID_COST;
            // Strict comparison: of two equally distant sites the one listed first stays.
            if (d < bd) { bd = d; best = st; }
        }
        return best;
    }

    public static MutableComponent placeName(SiteIndex.Site s)
    {
        // The faction argument is the site's original faction from the index, even when a taker
        // now holds it.
        return Component.translatable("story.shincolle.place." + kindOf(s),
                FactionHelper.factionName(s.info().siteFaction()));
    }

    /** For narration placed into a message ("head for <name>"). */
    public static MutableComponent placeTo(SiteIndex.Site s)
    {
        return Component.translatable("story.shincolle.placeto." + kindOf(s),
                FactionHelper.factionName(s.info().siteFaction()));
    }

    /** The destination as shown to the player. */
    private static Component to(StoryData.Mission m)
    {
        // aim() stores PlaceTo. Missions built without aim(), such as summon() or ones written
        // elsewhere, fall back to the plain place name.
        return m.extra.contains("PlaceTo") ? text(m.extra.getStringOr("PlaceTo", ""))
                : text(m.place);
    }

    /** Components are stored in missions as JSON strings. */
    static String json(Component c)
    {
        return LegacyEffects.toJson(c);
    }

    public static Component text(String json)
    {
        // Null, empty or unparsable JSON all give an empty component, so titles never fail on a
        // missing field.
        if (json == null || json.isEmpty()) return Component.empty();
        Component c = LegacyEffects.fromJson(json);
        return c == null ? Component.empty() : c;
    }

    static void aim(StoryData.Mission m, SiteIndex.Site s)
    {
        // Coordinates are floored exactly as site() and SiteState do, so the mission's x and z
        // match the site's state key.
        m.x = (int) Math.floor(s.x());
        m.z = (int) Math.floor(s.z());
        // Targets are always in the overworld, at the site's recorded floor height.
        m.y = s.info().floor();
        m.dim = Level.OVERWORLD.identifier().toString();
        m.place = json(placeName(s));
        // Both name forms are stored: place for titles, and PlaceTo for narration read by to().
        m.extra.putString("PlaceTo", json(placeTo(s)));
    }

    public static MutableComponent title(StoryData.Mission m)
    {
        // Within each type the flags are checked in a fixed order and the first one set decides
        // the title. For example, a REPORT carrying both Meet and Debrief gets the meet title.
        // Fallen and Revenge are tested with contains() because they hold strings, not booleans.
        return switch (m.type)
        {
            case GUIDE -> Component.translatable("story.shincolle.guide.title", to(m));
            case REPORT -> m.extra.getBooleanOr("Refuge", false) ? Component.translatable("story.shincolle.refuge.title")
                    : m.extra.contains("Fallen")
                            ? Component.translatable("story.shincolle.fallreport.title", text(m.extra.getStringOr("Fallen", "")))
                    : m.extra.getBooleanOr("Summon", false) ? Component.translatable("story.shincolle.summon.title", text(m.place))
                    : m.extra.getBooleanOr("Meet", false) ? Component.translatable("story.shincolle.meet.title", text(m.place))
                    : m.extra.getBooleanOr("Debrief", false) ? Component.translatable("story.shincolle.tell.title", text(m.extra.getStringOr("Lost", "")))
                    : m.extra.getBooleanOr("Truce", false) ? Component.translatable("story.shincolle.truce.title")
                    : m.extra.getBooleanOr("Engineer", false) ? Component.translatable("story.shincolle.engineer.title")
                    : m.extra.getBooleanOr("Rebel", false) ? Component.translatable("story.shincolle.rebel.title", text(m.place))
                    : m.extra.getBooleanOr("LastWill", false) ? Component.translatable("story.shincolle.lastwill.title", text(m.giver))
                    : Component.translatable("story.shincolle.report.title", to(m));
            case SUPPLY -> m.extra.getBooleanOr("Rebuild", false)
                            ? Component.translatable("story.shincolle.rebuild.title", text(m.place))
                    : m.extra.getBooleanOr("Rebel", false)
                            ? Component.translatable("story.shincolle.rebelsupply.title", m.count,
                              item(m).getName(item(m).getDefaultInstance()), to(m))
                            : m.extra.getBooleanOr("Need", false)
                            ? Component.translatable("story.shincolle.need.title", m.count,
                              item(m).getName(item(m).getDefaultInstance()))
                            : Component.translatable("story.shincolle.supply.title", m.count,
                              item(m).getName(item(m).getDefaultInstance()), to(m));
            // Retake is checked before Recover. assign() adds Recover to a captured target only
            // when Retake is absent, so a mission never shows both.
            case ATTACK -> m.extra.getBooleanOr("Retake", false)
                            ? Component.translatable("story.shincolle.retake.title")
                    : m.extra.getBooleanOr("Recover", false)
                            ? Component.translatable("story.shincolle.recover.title", text(m.place))
                    : m.extra.getBooleanOr("Preempt", false)
                            ? Component.translatable("story.shincolle.preempt.title", text(m.place))
                    : m.extra.getBooleanOr("Joint", false)
                            ? Component.translatable("story.shincolle.joint.title", text(m.place))
                    : m.extra.getBooleanOr("Avenge", false)
                            ? Component.translatable("story.shincolle.avenge.title", text(m.place))
                    : m.extra.getBooleanOr("Loot", false)
                            ? Component.translatable("story.shincolle.loot.title", text(m.place))
                    : m.extra.getBooleanOr("Sabotage", false)
                            ? Component.translatable("story.shincolle.sabotage.title",
                              text(m.extra.getStringOr("Weapon", "")), text(m.place))
                    : m.extra.getBooleanOr("Eliminate", false)
                            ? Component.translatable("story.shincolle.eliminate.title", Mark.name(m))
                    : m.extra.getBooleanOr("Hunt", false)
                            ? Component.translatable("story.shincolle.hunt.title", Mark.name(m))
                    : m.extra.contains("Revenge")
                            ? Component.translatable("story.shincolle.revenge.title", text(m.place))
                            : Component.translatable("story.shincolle.attack.title", text(m.place));
            case DEFEND -> Component.translatable("story.shincolle.defend.title", text(m.place));
            // PROJECT names both the weapon and the goods, and the goods name resolves through
            // item(); an empty item id shows as air.
            case PROJECT -> Component.translatable("story.shincolle.project.title",
                    text(m.extra.getStringOr("Weapon", "")), m.count,
                    item(m).getName(item(m).getDefaultInstance()), to(m));
            // EXPLORE and RECON switch to the debrief title once Stage is 1, when the player heads
            // back to report.
            case EXPLORE -> back(m)
                            ? Component.translatable("story.shincolle.debrief.title", to(m))
                            : Component.translatable("story.shincolle.explore.title");
            case RECON -> back(m)
                            ? Component.translatable("story.shincolle.debrief.title", to(m))
                            : Component.translatable("story.shincolle.recon.title", text(m.place));
            case PATROL -> Component.translatable("story.shincolle.patrol.title", text(m.place));
            case BASE -> Component.translatable("story.shincolle.base.title");
            case MINE -> Component.translatable("story.shincolle.mine.title");
            default -> Component.empty();
        };
    }

    /** Stage 1: on the way back to report. */
    private static boolean back(StoryData.Mission m)
    {
        // A missing Stage counts as 0, the outbound leg.
        return m.extra.getIntOr("Stage", 0) == 1;
    }

    public static MutableComponent describe(StoryData.Mission m)
    {
        // Mirrors title()'s flag order for each type. Some keys take a faction suffix: Sabotage
        // uses 1 - faction (the enemy), while PROJECT and EXPLORE use the mission's own faction.
        // PATROL shows Need when stored and otherwise Battle.need() for its tier.
        return switch (m.type)
        {
            case GUIDE -> Component.translatable("story.shincolle.guide.desc");
            case REPORT -> m.extra.getBooleanOr("Refuge", false) ? Component.translatable("story.shincolle.refuge.desc")
                    : m.extra.contains("Fallen")
                            ? Component.translatable("story.shincolle.fallreport.desc", to(m))
                    : m.extra.getBooleanOr("Summon", false) ? Component.translatable("story.shincolle.summon.desc")
                    : m.extra.getBooleanOr("Meet", false) ? Component.translatable("story.shincolle.meet.desc")
                    : m.extra.getBooleanOr("Debrief", false) ? Component.translatable("story.shincolle.tell.desc", to(m))
                    : m.extra.getBooleanOr("Truce", false) ? Component.translatable("story.shincolle.truce.desc")
                    : m.extra.getBooleanOr("Engineer", false) ? Component.translatable("story.shincolle.engineer.desc")
                    : m.extra.getBooleanOr("Rebel", false) ? Component.translatable("story.shincolle.rebel.desc")
                    : m.extra.getBooleanOr("LastWill", false) ? Component.translatable("story.shincolle.lastwill.desc")
                    : Component.translatable("story.shincolle.report.desc", text(m.giver));
            case SUPPLY -> m.extra.getBooleanOr("Rebuild", false)
                            ? Component.translatable("story.shincolle.rebuild.desc", m.count,
                              item(m).getName(item(m).getDefaultInstance()))
                    : m.extra.getBooleanOr("Need", false)
                            ? Component.translatable("story.shincolle.need.desc")
                            : Component.translatable("story.shincolle.supply.desc", m.count,
                              item(m).getName(item(m).getDefaultInstance()));
            case ATTACK -> m.extra.getBooleanOr("Retake", false)
                            ? Component.translatable("story.shincolle.retake.desc")
                    : m.extra.getBooleanOr("Recover", false)
                            ? Component.translatable("story.shincolle.recover.desc")
                    : m.extra.getBooleanOr("Preempt", false)
                            ? Component.translatable("story.shincolle.preempt.desc")
                    : m.extra.getBooleanOr("Joint", false)
                            ? Component.translatable("story.shincolle.joint.desc", text(m.extra.getStringOr("Allies", "")))
                    : m.extra.getBooleanOr("Avenge", false) ? Component.translatable("story.shincolle.avenge.desc")
                    : m.extra.getBooleanOr("Loot", false) ? Component.translatable("story.shincolle.loot.desc")
                    : m.extra.getBooleanOr("Sabotage", false)
                            ? Component.translatable("story.shincolle.sabotage.desc." + (1 - m.faction),
                              text(m.extra.getStringOr("Weapon", "")))
                    : m.extra.getBooleanOr("Eliminate", false)
                            ? Component.translatable("story.shincolle.eliminate.desc." + Mark.kind(m), text(m.place))
                    : m.extra.getBooleanOr("Hunt", false)
                            ? Component.translatable("story.shincolle.hunt.desc", text(m.place))
                    : m.extra.contains("Revenge")
                            ? Component.translatable("story.shincolle.revenge.desc", text(m.extra.getStringOr("Revenge", "")))
                            : Component.translatable("story.shincolle.attack.desc");
            case DEFEND -> m.extra.getBooleanOr("Invasion", false)
                            ? Component.translatable("story.shincolle.invasion.desc")
                            : Component.translatable("story.shincolle.defend.desc");
            case PROJECT -> Component.translatable("story.shincolle.project.desc." + m.faction,
                    m.count, item(m).getName(item(m).getDefaultInstance()),
                    text(m.extra.getStringOr("Weapon", "")));
            case EXPLORE -> back(m)
                            ? Component.translatable("story.shincolle.debrief.desc", to(m))
                            : Component.translatable("story.shincolle.explore.desc." + m.faction);
            // RECON's description always gets the fixed arguments 80 and 24 after the place.
            case RECON -> back(m)
                            ? Component.translatable("story.shincolle.debrief.desc", to(m))
                            : Component.translatable("story.shincolle.recon.desc", text(m.place),
                              80, 24);
            // A patrol of tier 1 or higher uses the scouts wording.
            case PATROL -> Component.translatable(m.extra.getIntOr("Tier", 0) >= 1
                            ? "story.shincolle.patrol.desc.scouts" : "story.shincolle.patrol.desc",
                            m.extra.contains("Need") ? m.extra.getIntOr("Need", 0) : Battle.need(m.extra.getIntOr("Tier", 0)));
            case BASE -> Component.translatable("story.shincolle.base.desc");
            case MINE -> Component.translatable("story.shincolle.mine.desc",
                    m.extra.getIntOr("Need", 0));
            default -> Component.empty();
        };
    }

    /** The item named by the mission, or air when it names none. */
    private static Item item(StoryData.Mission m)
    {
        // An empty id gives air, so every title and description can call getName() without
        // checking for null.
        return m.item.isEmpty() ? Items.AIR
                : BuiltInRegistries.ITEM.getValue(Identifier.parse(m.item));
    }

    /**
     * Scans the site index in the background and runs `then` on the server thread
     * with the radius at which sites of the faction were found, or the full radius.
     */
    public static void whenKnown(MinecraftServer server, BlockPos near, int faction, double max,
            IntConsumer then)
    {
        // Stops at the first ring that holds a site of the faction, so the reach passed on is the
        // smallest of 1500, 3000 or max that found one, or max itself when none did.
        whenKnown(server, near, faction, max, false, then);
    }

    /** Whether the site index knows the area around `at`. */
    static boolean known(MinecraftServer server, BlockPos at, int r)
    {
        // Asks whether the index has already covered the square of half-side r around the point.
        return SiteIndex.places(server.overworld())
                .known(at.getX() - r, at.getZ() - r, at.getX() + r, at.getZ() + r);
    }

    /**
     * @param all scan every radius instead of stopping at the first one with a match
     */
    public static void whenKnown(MinecraftServer server, BlockPos near, int faction, double max,
            boolean all, IntConsumer then)
    {
        ServerLevel ow = server.overworld();
        // The ring scan runs on the shared background executor. Its result, or the full max radius
        // if it throws or yields null, is handed to `then` through server.execute, so `then`
        // always runs on the server thread.
        CompletableFuture.supplyAsync(() ->
        {
            SiteIndex idx = SiteIndex.places(ow);
            int reach = (int) max;
            // Rings are tried from near to far and any above max are skipped. With max 2500 the
            // rings are 1500 and 2500; with max 6000 they are 1500, 3000 and 6000; with max 1000
            // only 1000.
            for (int r : new int[] { 1500, 3000, (int) max })
            {
                if (r > max) continue;
                boolean any = false;
                for (SiteIndex.Site st : idx.sites(near.getX() - r, near.getZ() - r, near.getX() + r, near.getZ() + r))
                {
                    // A negative faction counts a site of any faction.
                    if (faction >= 0 && st.info().siteFaction() != faction) continue;
                    any = true;
                }
                // reach records the last ring tried. With all set to true that is always the last
                // ring, (int) max.
                reach = r;
                // Example: with faction sites only between 1500 and 3000 and max 6000, the first
                // ring finds nothing, the second does, and 3000 is returned.
                if (any && !all) break;
            }
            return reach;
        }, Util.backgroundExecutor())
                .whenComplete((reach, err) -> server.execute(() ->
                        then.accept(err == null && reach != null ? reach : (int) max)));
    }

    /** After joining a faction, guides the player to its nearest settlement. */
    public static void onJoined(ServerPlayer p, int faction)
    {
        // The prologue handles guidance itself, so nothing is started while it runs.
        if (Prologue.busy(p)) return;
        StoryData.Story s = story(p);
        // Cancelled silently: no drop message and no NextStep follow-up, but chainLeft is still
        // reset and any guide removed.
        if (s.mission.active()) cancel(p, false);
        BlockPos from = p.level() == p.level().getServer().overworld()
                ? p.blockPosition()
                : LegacyWorld.spawnPos(p.level().getServer().overworld());
        // The smallest ring with a site of the new faction becomes the range for guideTo(), so the
        // guide heads for the nearest settlement and not just any one within 6000.
        whenKnown(p.level().getServer(), from, faction, 6000.0, reach ->
        {
            if (p.isRemoved() || story(p).mission.active()) return;
            // from is the position captured at the join, not where the player stands once the scan
            // returns.
            guideTo(p, faction, from, reach);
        });
    }

    private static void guideTo(ServerPlayer p, int faction, BlockPos from, int reach)
    {
        StoryData.Story s = story(p);
        // Searched from 0 up to the reach the scan reported, with no kind filter. The avoid set is
        // unset here, so recent places are not penalised.
        SiteIndex.Site site = site(p.level().getServer().overworld(), from, faction, 0, reach);
        if (site == null)
        {
            p.sendSystemMessage(Component.translatable("chat.shincolle:story.noplace",
                    FactionHelper.factionName(faction)).withStyle(ChatFormatting.GRAY));
            // With no settlement to guide to, the player still counts as guided.
            s.guided = true;
            dirty(p);
            return;
        }
        // The GUIDE is built and stored directly instead of through assign(): it is not captured,
        // not remembered in the recent lists and does not set lastProgress. It carries 3 emeralds
        // and 20 experience.
        StoryData.Mission m = new StoryData.Mission();
        m.type = GUIDE;
        m.faction = faction;
        aim(m, site);
        m.emeralds = 3;
        m.exp = 20;
        m.giver = json(Component.translatable("story.shincolle.giver.hq." + faction));
        s.mission = m;
        dirty(p);
        p.sendSystemMessage(Component.translatable("chat.shincolle:story.guide",
                to(m), distance(p, m)).withStyle(ChatFormatting.GOLD));
        sync(p);
        // The transport offer comes after sync(), as assign() also does for ordinary missions.
        Transport.offer(p, m);
    }

    /**
     * Asks `giver` for a mission. A giver other than the player rests for a while
     * afterwards. Returns true if a mission is being looked for.
     */
    public static boolean order(ServerPlayer p, Entity giver, int faction)
    {
        // A running mission blocks any new order; the player is reminded of its title.
        StoryData.Story s = story(p);
        if (s.mission.active())
        {
            p.sendSystemMessage(Component.translatable("chat.shincolle:story.busy", title(s.mission)).withStyle(ChatFormatting.YELLOW));
            return false;
        }
        long now = p.level().getServer().overworld().getGameTime();
        // Cooldowns are stored per giver UUID in the player's story, so each leader rests
        // separately for each player.
        String key = giver.getUUID().toString();
        // The player acting as giver (radio or self-issued) skips the cooldown entirely.
        if (giver != p && now < s.leaderCd.getLongOr(key, 0L))
        {
            long left = s.leaderCd.getLongOr(key, 0L) - now;
            p.sendSystemMessage(Component.translatable("chat.shincolle:story.leader.wait",
                    giver.getDisplayName(), Math.max(1L, (left + 1199L) / 1200L)).withStyle(ChatFormatting.YELLOW));
            return false;
        }
        if (giver != p)
        {
            // The rest starts now, before the search, so it applies even if no mission is found.
            s.leaderCd.putLong(key, now + LEADER_REST);
            dirty(p);
        }
        LegacyEntities.displayClientMessage(p,
                Component.translatable("chat.shincolle:story.checking").withStyle(ChatFormatting.GRAY), true);
        // Searched around the giver, not the player, with the 5000 radius once the player
        // qualifies for project missions.
        whenKnown(p.level().getServer(), giver.blockPosition(), -1,
                ProjectHelper.eligible(p) ? 5000.0 : 2500.0, true, reach ->
        {
            // The player may have left or been given a mission while the scan ran.
            if (p.isRemoved() || story(p).mission.active()) return;
            orderNow(p, giver, faction);
        });
        // True means only that a search was started; the mission itself arrives later through
        // assign().
        return true;
    }

    /**
     * Missions done needed to reach tiers 1 to 4. Index 0 is unused by tier().
     */
    public static final int[] TIER_DONE = { 0, 5, 12, 20, 32 };
    /**
     * Until this many missions are done, orderVaried() gives only calm missions and restricts
     * projects to delivery.
     */
    public static final int FIRST_CALM = 3;
    /**
     * Armor points armed() requires.
     */
    public static final int ARMOR = 11;

    /** Mission tier from missions done, commander level and faction rank. */
    public static int tier(ServerPlayer p)
    {
        // A player who is not ready stays at tier 0 whatever their counts, level or rank.
        if (!ready(p)) return 0;
        int done = story(p).done;
        int byDone = 0;
        int lv = Power.level(p);
        int byLevel = 0;
        // Each loop keeps the highest threshold met. Example: 13 missions done gives 2 (12 is met,
        // 20 is not).
        for (int t = 1; t < TIER_DONE.length; t++) if (done >= TIER_DONE[t]) byDone = t;
        for (int t = 1; t < TIER_LEVEL.length; t++) if (lv >= TIER_LEVEL[t]) byLevel = t;
        // The tier is the best of missions done, commander level and faction rank, with rank
        // capped at 4. Example: done 13, level 32, rank 1 gives max(2, 2, 1) = 2.
        return Math.max(Math.max(byDone, byLevel), Math.min(TIER_DONE.length - 1,
                FactionHelper.rank(p)));
    }

    /** Wearing enough armor, counted from the armor pieces' modifiers too. */
    public static boolean armed(ServerPlayer p)
    {
        // A one-element array, because the modifier callback cannot assign to a local.
        double[] sum = { 0.0 };
        for (EquipmentSlot slot : EquipmentSlot.values())
        {
            if (slot.getType() != EquipmentSlot.Type.HUMANOID_ARMOR) continue;
            p.getItemBySlot(slot).forEachModifier(slot, (attr, mod) ->
            {
                if (attr.equals(Attributes.ARMOR)) sum[0] += mod.amount();
            });
        }
        // Armor modifiers from the four humanoid armor slots are summed and compared with the live
        // armor value, and the larger must reach 11. For example, the vanilla leather set that
        // complete() hands out totals 7, which is not enough alone.
        return Math.max(p.getArmorValue(), sum[0]) >= ARMOR;
    }

    public static boolean ready(ServerPlayer p)
    {
        StoryData.Story s = story(p);
        // Either chapter 8 or at least one battle win, and in both cases enough armor.
        return (s.chapter == 8 || s.wins > 0) && armed(p);
    }

    /**
     * Commander level needed for tiers 1 to 4, read by tier() alongside TIER_DONE.
     */
    public static final int[] TIER_LEVEL = { 0, 15, 30, 50, 70 };

    public static int kindTier(String kind)
    {
        // Unknown kinds get 9, above every reachable tier (at most 4), so warKind() and
        // reconKind() never accept them.
        return switch (kind)
        {
            case "camp" -> 1;
            case "outpost", "lab" -> 2;
            case "sky", "warship", "city", "weapons" -> 3;
            case "citadel" -> 4;
            default -> 9;
        };
    }

    public static boolean warKind(int tier, String kind)
    {
        // Weapon complexes are excluded from plain war missions; they are reached only through
        // project() sabotage.
        return !"weapons".equals(kind) && kindTier(kind) <= tier;
    }

    public static boolean reconKind(int tier, String kind)
    {
        // Recon may look one tier above the player's, capped at 4. Example: tier 1 allows camp,
        // outpost and lab.
        return kindTier(kind) <= Math.min(4, tier + 1);
    }

    /** Mission type for a roll in 0-99; higher tiers get more war missions. */
    public static int plan(int tier, int roll)
    {
        // The share of rolls that yield war missions: none at tier 0 or below, then 35, 45 and 55
        // from tier 3 up.
        int war = tier <= 0 ? 0 : tier == 1 ? 35 : tier == 2 ? 45 : 55;
        // Four sevenths of the war share attack and the rest defend. Example at tier 2: 45 * 4 / 7
        // = 25, so rolls 0 to 24 give ATTACK and 25 to 44 give DEFEND.
        if (roll < war) return roll < war * 4 / 7 ? ATTACK : DEFEND;
        // The remaining rolls are rescaled to 0-99 and split 26/22/18/14/10/10. Example at tier 2:
        // roll 99 gives (54 * 100) / 55 = 98, which is SUPPLY. At tier 0, r is the roll itself.
        int r = (roll - war) * 100 / (100 - war);
        return r < 26 ? EXPLORE : r < 48 ? RECON : r < 66 ? PATROL : r < 80 ? MINE : r < 90 ? REPORT : SUPPLY;
    }

    /** While set, assign() collects missions here instead of giving them. */
    private static final ThreadLocal<List<StoryData.Mission>> CAPTURE = new ThreadLocal<>();

    /**
     * Runs `maker` with a fresh list installed and restores whatever list was there before, so
     * captures can nest. The maker's boolean is ignored. Only the first mission collected is
     * returned, or null.
     */
    public static StoryData.Mission capture(BooleanSupplier maker)
    {
        List<StoryData.Mission> got = new ArrayList<>();
        List<StoryData.Mission> before = CAPTURE.get();
        CAPTURE.set(got);
        try
        {
            maker.getAsBoolean();
        }
        finally
        {
            // Removed rather than set to null when there was no outer capture, so the thread is
            // left as it was found.
            if (before == null) CAPTURE.remove();
            else CAPTURE.set(before);
        }
        return got.isEmpty() ? null : got.get(0);
    }

    public static void assign(ServerPlayer p, StoryData.Mission m)
    {
        // Before capture, so a preview shows the converted mission too. An ATTACK on a site some
        // faction has taken becomes a recovery, and its Loot and Revenge flags are dropped;
        // explicit Retake missions are left alone.
        if (m.type == ATTACK && !m.extra.getBooleanOr("Retake", false)
                && SiteState.get(p.level().getServer()).isTaken(m.x, m.z))
        {
            m.extra.putBoolean("Recover", true);
            m.extra.remove("Loot");
            m.extra.remove("Revenge");
        }
        // While capturing, the mission is only collected: the story, chat, client and transport
        // stay untouched.
        List<StoryData.Mission> capture = CAPTURE.get();
        if (capture != null)
        {
            capture.add(m);
            return;
        }
        // Recorded for variety: recentTypes feeds planVaried() and recentPlaces feeds the AVOID
        // penalty in later searches.
        story(p).remember(m.type, m.x, m.z);
        story(p).mission = m;
        // Resets the progress clock to the moment the mission is taken.
        story(p).lastProgress = p.level().getServer().overworld().getGameTime();
        dirty(p);
        p.sendSystemMessage(Component.translatable("chat.shincolle:story.taken", title(m))
                .withStyle(ChatFormatting.GOLD));
        p.sendSystemMessage(describe(m).withStyle(ChatFormatting.GRAY));
        sync(p);
        NpcDialog.refresh(p);
        // Each assigned mission is offered to Transport after the client has its waypoint.
        Transport.offer(p, m);
    }

    /** The mission `giver` would hand out, without giving it. */
    public static StoryData.Mission preview(ServerPlayer p, Entity giver, int faction)
    {
        // Runs the full choice without handing anything out. Only the mission itself is held back:
        // random rolls are still used and chat messages from orderVaried() are still sent, while
        // the baseAsked and metAt bookkeeping is skipped while capturing.
        return capture(() -> orderNow(p, giver, faction));
    }

    private static boolean orderNow(ServerPlayer p, Entity giver, int faction)
    {
        StoryData.Story s = story(p);
        // A copy of the player's recent places, installed in AVOID only while the mission is
        // chosen.
        Set<Long> avoid = new HashSet<>();
        for (long pl : s.recentPlaces) avoid.add(pl);
        AVOID.set(avoid);
        try
        {
            return orderVaried(p, giver, faction);
        }
        finally
        {
            // Cleared in finally so the penalty never leaks into later site() calls on this
            // thread, even if choosing throws.
            AVOID.remove();
        }
    }

    /** Rerolls a few times to avoid the last two mission types. */
    private static int planVaried(ServerPlayer p, int tier)
    {
        StoryData.Story s = story(p);
        // A roll in 0-99 goes through plan() for the player's tier.
        int type = plan(tier, p.getRandom().nextInt(100));
        // At most six rerolls while the type matches one of the first two recentTypes entries;
        // after that the last roll stands even if it repeats.
        for (int k = 0; k < 6 && recent(s, type, 2); k++) type = plan(tier, p.getRandom().nextInt(100));
        return type;
    }

    private static boolean recent(StoryData.Story s, int type, int last)
    {
        // Checks at most `last` entries and never runs past the array.
        for (int i = 0; i < Math.min(last, s.recentTypes.length); i++)
            if (s.recentTypes[i] == type) return true;
        return false;
    }

    private static boolean orderVaried(ServerPlayer p, Entity giver, int faction)
    {
        // Candidates are tried in order and the first that assigns wins: a weapon project, a home
        // base, a captain meeting, a marked target, and finally a planned mission type with
        // fallbacks.
        int tier = tier(p);
        // Project missions need eligibility, then a scientist giver or a 3-in-10 roll. Before
        // FIRST_CALM missions are done they are restricted to delivery (mode 1).
        if (ProjectHelper.eligible(p)
                && (giver instanceof EntityScientist || p.getRandom().nextInt(10) < 3)
                && project(p, giver, faction, tier, story(p).done < FIRST_CALM ? 1 : 0))
            return true;
        // Campaign chapter 4 or training can call for a base mission outright.
        boolean baseNow = Campaign.chapter(p) == 4 || Training.wantsBase(p);
        // With && binding tighter than ||, the base is skipped when: commander level is below 3
        // (unless a base is wanted now), a raid is under way, the home is built or its plot
        // occupied, or the base was asked for before and a roll fails. After a first ask the base
        // is offered again on 40% of rolls if a plot exists, or on 25% if none does.
        boolean noBase = !baseNow && CommanderHelper.getLevel(p) < 3
                || RaidData.get(p.level().getServer()).get(p.getUUID()) != null
                || Home.built(p) || Home.plot(p) != null && Home.plot(p).stage == Home.OCCUPIED
                || !baseNow && story(p).baseAsked
                        && p.getRandom().nextInt(100) >= (Home.plot(p) != null ? 60 : 25);
        if (!noBase && Home.order(p, giver, faction))
        {
            // The flag is set only for a real order, not during preview().
            if (CAPTURE.get() == null)
            {
                story(p).baseAsked = true;
                dirty(p);
            }
            return true;
        }
        // A captain meeting is tried on 40% of orders when meetsCaptain() allows it.
        if (meetsCaptain(p, faction) && p.getRandom().nextInt(100) < 40 && meetCaptain(p, giver, faction))
            return true;
        // Marked-target missions need tier 2, 3 missions done, no peace, and a 12% roll.
        if (tier >= 2 && story(p).done >= 3 && !Diplomacy.atPeace(p) && p.getRandom().nextInt(100) < 12
                && Mark.order(p, giver, faction, tier))
            return true;
        // The planned type avoids repeating the last two where it can.
        int type = planVaried(p, tier);
        // New players and players at peace get calm missions only.
        if (story(p).done < FIRST_CALM || Diplomacy.atPeace(p) && (type == ATTACK || type == RECON || type == DEFEND))
        {
            int[] calm = { EXPLORE, MINE, REPORT, SUPPLY };
            type = calm[p.getRandom().nextInt(calm.length)];
        }
        // ATTACK and DEFEND each fall back to the other. Any type not listed, REPORT and SUPPLY
        // included, becomes a courier run, with a supply run only for SUPPLY.
        boolean ok = switch (type)
        {
            // Peace swaps only ATTACK, RECON and DEFEND for a calm type; PATROL remains. Under
            // FIRST_CALM every type is swapped.
            case ATTACK, DEFEND -> war(p, giver, faction, type, tier)
                    || war(p, giver, faction, type == ATTACK ? DEFEND : ATTACK, tier);
            case EXPLORE -> Expedition.explore(p, giver, faction, tier);
            case RECON -> Expedition.recon(p, giver, faction, tier);
            case PATROL -> Expedition.patrol(p, giver, faction, tier);
            case MINE -> Mine.order(p, giver, faction, tier);
            default -> courier(p, giver, faction, type == SUPPLY);
        };
        // If the chosen builder found no target, an exploration is tried and then a report run
        // before giving up.
        if (!ok) ok = Expedition.explore(p, giver, faction, tier) || courier(p, giver, faction, false);
        if (!ok)
        {
            p.sendSystemMessage(Component.translatable("chat.shincolle:story.noplace",
                    FactionHelper.factionName(faction)).withStyle(ChatFormatting.GRAY));
            return false;
        }
        // Tier-0 hints are sent after a mission has been given: either the gear or win requirement
        // for readiness, or how many missions remain before rank 1.
        if (tier == 0 && !ready(p))
        {
            p.sendSystemMessage(Component.translatable("chat.shincolle:story.notready")
                    .withStyle(ChatFormatting.DARK_AQUA));
        }
        else if (tier == 0)
        {
            // Example: 2 missions done gives max(1, 5 - 2) = 3 still to go.
            p.sendSystemMessage(Component.translatable("chat.shincolle:story.novice",
                    Math.max(1, TIER_DONE[1] - story(p).done), FactionHelper.rankName(1))
                    .withStyle(ChatFormatting.DARK_AQUA));
        }
        return true;
    }

    static boolean supplies(ServerPlayer p, Entity giver, int faction)
    {
        // Entry points for the mission files: a supply run, a loot raid, a report run and a
        // captain meeting.
        return courier(p, giver, faction, true);
    }

    static boolean loot(ServerPlayer p, Entity giver, int faction, int tier)
    {
        // Loot raids need tier 1, and they target only enemy camps between 150 and FAR from the
        // giver.
        if (tier < 1) return false;
        ServerLevel ow = p.level().getServer().overworld();
        SiteIndex.Site site = site(ow, giver.blockPosition(), 1 - faction, 150.0, FAR, k -> "camp".equals(k));
        if (site == null) return false;
        StoryData.Mission m = new StoryData.Mission();
        m.type = ATTACK;
        m.faction = faction;
        aim(m, site);
        m.giver = json(giver.getDisplayName());
        double d = Math.hypot(m.x - giver.getX(), m.z - giver.getZ());
        // Rewards grow with distance from the giver. Example: d = 1000 gives 6 + 5 = 11 emeralds,
        // 15 + 10 = 25 merit and 50 + 33 = 83 experience.
        m.emeralds = 6 + (int) (d / 200.0);
        m.merit = 15 + (int) (d / 100.0);
        m.exp = 50 + (int) (d / 30.0);
        m.trust = 6;
        m.high = true;
        m.extra.putInt("Tier", tier);
        m.extra.putString("Kind", kindOf(site));
        m.extra.putBoolean("Loot", true);
        assign(p, m);
        return true;
    }

    static boolean report(ServerPlayer p, Entity giver, int faction)
    {
        return courier(p, giver, faction, false);
    }

    static boolean captain(ServerPlayer p, Entity giver, int faction)
    {
        return meetCaptain(p, giver, faction);
    }

    /** A report or a supply run to a friendly settlement, preferably not a close one. */
    private static boolean courier(ServerPlayer p, Entity giver, int faction, boolean supply)
    {
        // A settlement at least NEAR away is preferred. Only if none exists does a closer one,
        // down to 120, qualify.
        SiteIndex.Site site = site(p.level().getServer().overworld(), giver.blockPosition(), faction, NEAR, FAR);
        if (site == null)
            site = site(p.level().getServer().overworld(), giver.blockPosition(), faction, 120.0, FAR);
        if (site == null) return false;
        StoryData.Mission m = new StoryData.Mission();
        m.faction = faction;
        aim(m, site);
        m.giver = json(giver.getDisplayName());
        // Rewards are scaled by distance from the giver, not from the player.
        double d = Math.hypot(m.x - giver.getX(), m.z - giver.getZ());
        if (supply)
        {
            // One of four goods is chosen at random; the abyssal faction gets a different list
            // from everyone else.
            String[][] goods = faction == FactionHelper.ABYSSAL
                    ? new String[][] { { "minecraft:iron_ingot", "12" }, { "minecraft:gunpowder", "16" },
                            { "minecraft:coal", "24" }, { "minecraft:bone", "20" } }
                    : new String[][] { { "minecraft:iron_ingot", "12" }, { "minecraft:bread", "20" },
                            { "minecraft:coal", "24" }, { "minecraft:cooked_cod", "16" } };
            String[] g = goods[p.getRandom().nextInt(goods.length)];
            m.type = SUPPLY;
            m.item = g[0];
            // The count is parsed from the table's second string.
            m.count = Integer.parseInt(g[1]);
        }
        else
        {
            m.type = REPORT;
        }
        // Example: a supply run over 600 blocks gives 4 + 4 + 4 = 12 emeralds, 8 + 5 = 13 merit
        // and 25 + 15 = 40 experience.
        m.emeralds = 4 + (int) (d / 150.0) + (supply ? 4 : 0);
        m.merit = 8 + (int) (d / 120.0);
        m.exp = 25 + (int) (d / 40.0);
        m.trust = 3;
        assign(p, m);
        return true;
    }

    /** Attack an enemy site or defend an own one, of a kind the tier allows. */
    public static boolean war(ServerPlayer p, Entity giver, int faction, int type, int tier)
    {
        // War needs tier 1. ATTACK searches the enemy (1 - faction) and DEFEND the player's own
        // faction, both between 150 and FAR.
        if (tier < 1) return false;
        ServerLevel ow = p.level().getServer().overworld();
        // Kinds above the tier, and weapon complexes, are filtered out.
        SiteIndex.Site site = site(ow, giver.blockPosition(), type == ATTACK ? 1 - faction : faction, 150.0, FAR,
                k -> warKind(tier, k));
        if (site == null) return false;
        StoryData.Mission m = new StoryData.Mission();
        m.type = type;
        m.faction = faction;
        aim(m, site);
        m.giver = json(giver.getDisplayName());
        double d = Math.hypot(m.x - giver.getX(), m.z - giver.getZ());
        // The weight follows the target kind's tier, capped at 4. Example: a camp (w = 1) at 400
        // blocks gives 6 + 6 + 2 = 14 emeralds, 15 + 15 + 4 = 34 merit and 40 + 40 + 13 = 93
        // experience.
        int w = Math.min(4, kindTier(kindOf(site)));
        m.emeralds = 6 + 6 * w + (int) (d / 200.0);
        m.merit = 15 + 15 * w + (int) (d / 100.0);
        m.exp = 40 + 40 * w + (int) (d / 30.0);
        m.trust = 10;
        m.high = true;
        m.extra.putInt("Tier", tier);
        m.extra.putString("Kind", kindOf(site));
        assign(p, m);
        return true;
    }

    /**
     * Index 0 is the abyssal list and index 1 is the other faction's; each row is an item id and a
     * count.
     */
    private static final String[][][] PROJECT_GOODS = {
            { { "shincolle:grudge", "48" }, { "minecraft:bone_block", "16" },
                    { "shincolle:resonitecrystal", "16" }, { "minecraft:obsidian", "16" } },
            { { "minecraft:iron_block", "8" }, { "minecraft:redstone_block", "8" },
                    { "shincolle:resonitecrystal", "16" }, { "minecraft:gold_ingot", "24" } } };

    public static boolean project(ServerPlayer p, Entity giver, int faction, int tier)
    {
        // Mode 0: either delivery or sabotage, whichever is available.
        return project(p, giver, faction, tier, 0);
    }

    /**
     * Delivery to the faction's own weapon project, or sabotage of the enemy's.
     * @param mode 0 either, 1 only delivery, 2 only sabotage
     */
    public static boolean project(ServerPlayer p, Entity giver, int faction, int tier, int mode)
    {
        MinecraftServer server = p.level().getServer();
        // The own complex is looked for within 5000 unless only sabotage is wanted, and it is
        // dropped once its progress reaches 100.
        SiteIndex.Site own = mode == 2 ? null : ProjectHelper.complex(server, giver.blockPosition(), faction, 5000.0);
        if (own != null && ProjectHelper.progress(server, (int) Math.floor(own.x()), (int) Math.floor(own.z())) >= 100)
            own = null;
        // The enemy complex is considered only for tier 3 and up, or when sabotage is asked for
        // explicitly, and never in delivery-only mode.
        SiteIndex.Site enemy = mode != 1 && (tier >= 3 || mode == 2)
                ? ProjectHelper.complex(server, giver.blockPosition(), 1 - faction, 5000.0) : null;
        boolean build;
        // When both are possible, a scientist giver always picks delivery; other givers pick it on
        // a 5-in-10 roll. With neither, no mission is made.
        if (own != null && enemy != null) build = giver instanceof EntityScientist || p.getRandom().nextInt(10) < 5;
        else if (own != null) build = true;
        else if (enemy != null) build = false;
        else return false;
        SiteIndex.Site site = build ? own : enemy;
        int sx = (int) Math.floor(site.x());
        int sz = (int) Math.floor(site.z());
        StoryData.Mission m = new StoryData.Mission();
        m.faction = faction;
        aim(m, site);
        m.giver = json(giver.getDisplayName());
        m.trust = 10;
        m.high = true;
        // The weapon is named from the complex's own faction and position.
        m.extra.putString("Weapon", json(ProjectHelper.weaponName(site.info().siteFaction(), sx, sz)));
        if (build)
        {
            String[][] goods = PROJECT_GOODS[faction == FactionHelper.ABYSSAL ? 0 : 1];
            // The goods follow the complex's stored project value, so every delivery to the same
            // complex asks for the same goods while that value is unchanged. floorMod keeps a
            // negative value in range.
            String[] g = goods[Math.floorMod(SiteState.get(server).project(sx, sz)[0], goods.length)];
            m.type = PROJECT;
            m.item = g[0];
            m.count = Integer.parseInt(g[1]);
            m.emeralds = 18;
            m.merit = 40;
            m.exp = 120;
        }
        else
        {
            m.type = ATTACK;
            m.extra.putBoolean("Sabotage", true);
            m.extra.putString("Kind", "weapons");
            // Sabotage gets a marked target on the enemy weapon.
            Mark.weapon(m, sx, sz, site.info().siteFaction());
            m.emeralds = 30;
            m.merit = 60;
            m.exp = 200;
        }
        assign(p, m);
        return true;
    }

    static void completeMine(ServerPlayer p)
    {
        // Read before complete() resets the mission.
        int faction = story(p).mission.faction;
        boolean base = story(p).mission.extra.getBooleanOr("Base", false);
        complete(p, null);
        // Mines that belong to the base do not lead on to a radio order.
        if (!base) orderByRadio(p, faction);
    }

    /** Trusted and reputed enough to meet a captain, with room for another ship. */
    public static boolean meetsCaptain(ServerPlayer p, int faction)
    {
        StoryData.Story s = story(p);
        // Needs at least 30 trust with the faction (index clamped to 0 or 1), enough reputation,
        // and a day of 24000 ticks since the last meeting.
        if (s.trust[Math.max(0, Math.min(1, faction))] < 30) return false;
        if (QuestHelper.rep(p, faction) < ConfigHandler.captainAllyRep) return false;
        if (p.level().getServer().overworld().getGameTime() - s.metAt < 24000L) return false;
        // Counts the original ships this player owns and has not released; there must be room for
        // one more under the configured limit.
        long mine = OriginalsData.get(p.level().getServer()).entries().values().stream()
                .filter(e -> !e.released && p.getUUID().equals(e.owner)).count();
        return mine < ConfigHandler.originalsPerPlayer;
    }

    private static boolean meetCaptain(ServerPlayer p, Entity giver, int faction)
    {
        // Only a city or citadel of the faction within 5000 of the giver can host the meeting.
        SiteIndex.Site site = site(p.level().getServer().overworld(), giver.blockPosition(), faction, 0.0, 5000.0,
                k -> "city".equals(k) || "citadel".equals(k));
        if (site == null) return false;
        StoryData.Mission m = new StoryData.Mission();
        m.type = REPORT;
        m.faction = faction;
        aim(m, site);
        m.giver = json(giver.getDisplayName());
        m.emeralds = 4;
        m.merit = 10;
        m.exp = 30;
        m.trust = 2;
        m.extra.putBoolean("Meet", true);
        // The meeting time is stamped only for a real order, so a preview does not start the
        // 24000-tick wait.
        if (CAPTURE.get() == null) story(p).metAt = p.level().getServer().overworld().getGameTime();
        assign(p, m);
        return true;
    }

    /** Calls the player to report to `leader` in person. */
    public static void summon(ServerPlayer p, Entity leader, int faction)
    {
        // Does nothing if the player already has a mission.
        if (story(p).mission.active()) return;
        StoryData.Mission m = new StoryData.Mission();
        m.type = REPORT;
        m.faction = faction;
        // The target is the leader's position at the time of the call, in the leader's dimension;
        // it does not follow the leader if they move.
        m.x = leader.getBlockX();
        m.y = leader.getBlockY();
        m.z = leader.getBlockZ();
        m.dim = leader.level().dimension().identifier().toString();
        // With no PlaceTo set, to() shows the leader's name as the destination.
        m.place = json(leader.getDisplayName());
        m.giver = json(leader.getDisplayName());
        m.emeralds = 1;
        m.merit = 2;
        m.exp = 5;
        m.trust = 1;
        m.extra.putBoolean("Summon", true);
        assign(p, m);
    }

    public static void cancel(ServerPlayer p, boolean say)
    {
        StoryData.Story s = story(p);
        if (!s.mission.active()) return;
        // An invasion that the player drops is handed wholly to Invasion.dropped() and ends here.
        // A silent cancel tells Invasion it ended and then runs the normal cleanup.
        if (Invasion.is(s.mission))
        {
            if (say)
            {
                Invasion.dropped(p, s.mission);
                return;
            }
            Invasion.ended(p, s.mission);
        }
        if (say)
            p.sendSystemMessage(Component.translatable("chat.shincolle:story.dropped", title(s.mission))
                    .withStyle(ChatFormatting.GRAY));
        // Any running radio chain ends with the mission.
        s.chainLeft = 0;
        if (say) NextStep.afterDropped(p);
        if (Mark.has(s.mission)) Mark.lost(p, s.mission);
        if (s.mission.extra.getBooleanOr("Squad", false)) Battle.squadHome(p);
        // Companions and markers are released before the mission is cleared, while their data can
        // still be read.
        Expedition.dismiss(p, s.mission);
        s.mission = new StoryData.Mission();
        dirty(p);
        removeGuide(p.getUUID());
        sync(p);
    }

    /** Turning in a mission by talking to an NPC of its faction at the target. */
    public static boolean onTalk(ServerPlayer p, Entity npc, int faction)
    {
        StoryData.Story s = story(p);
        StoryData.Mission m = s.mission;
        // The NPC must share the mission's faction and the player must be within the 80-block zone
        // of the target.
        if (!m.active() || m.faction != faction || !here(p, m)) return false;
        // These types, and Truce or Engineer reports, are finished by other means, never by
        // talking.
        if (m.type == ATTACK || m.type == DEFEND || m.type == PATROL || m.type == BASE || m.type == MINE
                || m.extra.getBooleanOr("Truce", false) || m.extra.getBooleanOr("Engineer", false))
            return false;
        if (m.extra.getBooleanOr("Rebuild", false)) return false;
        // A captain nearby takes this report herself.
        if (m.type == REPORT && (m.extra.getBooleanOr("Meet", false) || m.extra.getBooleanOr("Debrief", false))
                && captainNear(p, m))
            return false;
        // An expedition is handed in only on the way back (Stage 1).
        if ((m.type == EXPLORE || m.type == RECON) && !back(m)) return false;
        // Rebel reports go to Unrest and do not complete the mission here.
        if (m.type == REPORT && m.extra.getBooleanOr("Rebel", false))
        {
            Unrest.heard(p, m, npc);
            return true;
        }
        boolean rebel = m.extra.getBooleanOr("Rebel", false);
        if (m.type == SUPPLY || m.type == PROJECT)
        {
            Item it = item(m);
            int have = 0;
            // Counted first and removed only if the full amount is there, so a short inventory
            // loses nothing. Equipment slots are neither counted nor taken.
            for (ItemStack st : p.getInventory().getNonEquipmentItems())
                if (st.is(it)) have += st.getCount();
            if (have < m.count)
            {
                p.sendSystemMessage(Component.translatable("chat.shincolle:story.missing",
                        m.count - have, it.getName(it.getDefaultInstance()))
                        .withStyle(ChatFormatting.YELLOW));
                return false;
            }
            // Stacks are drained in inventory order until the count is met.
            int left = m.count;
            for (ItemStack st : p.getInventory().getNonEquipmentItems())
            {
                if (left > 0 && st.is(it))
                {
                    int n = Math.min(left, st.getCount());
                    st.shrink(n);
                    left -= n;
                }
            }
            MaleVoices.thank(npc);
        }
        if (m.type == PROJECT)
        {
            int pr = ProjectHelper.deliver(p.level().getServer(), m.x, m.z);
            p.sendSystemMessage(Component.translatable("chat.shincolle:project.progress",
                    text(m.extra.getStringOr("Weapon", "")), pr).withStyle(ChatFormatting.AQUA));
            Settlement.met(p, "apprentice", m.faction, text(m.extra.getStringOr("Weapon", "")), 70);
        }
        // Plain supply runs record a settlement memory; Need and Rebel supplies do not.
        if (m.type == SUPPLY && !m.extra.getBooleanOr("Need", false) && !m.extra.getBooleanOr("Rebel", false))
            Settlement.met(p, "supplied", m.faction, text(m.place), 40);
        // Flags and fallen data are read now, because complete() resets the mission.
        boolean first = m.type == GUIDE || m.type == REPORT && m.extra.getBooleanOr("Summon", false);
        boolean avenge = m.type == REPORT && m.extra.getBooleanOr("ThenRevenge", false);
        BlockPos fallenAt = BlockPos.of(m.extra.getLongOr("FallenAt", 0L));
        String fallen = m.extra.getStringOr("Fallen", "");
        // Paid out in the NPC's name before any follow-up is arranged.
        complete(p, npc);
        if (rebel) Unrest.calm(p, true);
        if (avenge) revengeLater(p, fallenAt, faction, Math.max(1, tier(p)), fallen, npc);
        // NPCs that hand out missions themselves: camp leaders, captain ships and scientists.
        boolean gives = npc instanceof EntityCampLeader
                || npc instanceof PlayableShipEntity cs && cs.isCaptain() || npc instanceof EntityScientist;
        // After a guide or summons, a mission-giving NPC gives the next order in person. Other
        // turn-ins to NPCs who give no missions lead to a radio order unless revenge follows. All
        // other cases give no new order.
        if (first && gives) order(p, npc, faction);
        else if (!first && !avenge && !gives) orderByRadio(p, faction);
        return true;
    }

    private static boolean captainNear(ServerPlayer p, StoryData.Mission m)
    {
        // 128 by 128 blocks around the target, from 32 below it to 48 above.
        AABB box = new AABB(m.x - 64, m.y - 32, m.z - 64, m.x + 64, m.y + 48, m.z + 64);
        return !p.level().getEntitiesOfClass(PlayableShipEntity.class, box,
                s -> s.isAlive() && s.isCaptain() && s.getCaptainFaction() == m.faction).isEmpty();
    }

    /** Within 80 blocks of the target, in its dimension. */
    public static boolean here(ServerPlayer p, StoryData.Mission m)
    {
        // Dimensions are compared by id string, so a mission with an empty dim is never here.
        if (!p.level().dimension().identifier().toString().equals(m.dim)) return false;
        double dx = p.getX() - m.x;
        double dz = p.getZ() - m.z;
        // Squared horizontal distance under 6400, that is within 80 blocks; height is ignored.
        return dx * dx + dz * dz < 6400.0;
    }

    public static int distance(ServerPlayer p, StoryData.Mission m)
    {
        // Horizontal distance, truncated to whole blocks.
        return (int) Math.hypot(p.getX() - m.x, p.getZ() - m.z);
    }

    private static void complete(ServerPlayer p, Entity npc)
    {
        StoryData.Story s = story(p);
        StoryData.Mission m = s.mission;
        // Read before any reward, so tier increases caused by this completion are announced at the
        // end.
        int tierBefore = tier(p);
        // Each death on the way cuts the reward by a quarter, down to a quarter.
        float cut = Math.max(0.25F, 1.0F - 0.25F * m.deaths);
        // Example: 12 emeralds with one death gives round(12 * 0.75) = 9. At least one emerald is
        // always given.
        give(p, new ItemStack(Items.EMERALD, Math.max(1, Math.round(m.emeralds * cut))));
        // Merit is paid only if the player is still in the mission's faction.
        if (m.merit > 0 && FactionHelper.faction(p) == m.faction)
            FactionHelper.addMerit(p, Math.round(m.merit * cut));
        if (m.exp > 0) CommanderHelper.addExp(p, Math.round(m.exp * cut));
        int f = Math.max(0, Math.min(1, m.faction));
        // Trust is halved (integer division) when anyone died, and the sum is capped at 100.
        s.trust[f] = Math.min(100, s.trust[f] + (m.deaths > 0 ? m.trust / 2 : m.trust));
        s.done++;
        s.lastProgress = p.level().getServer().overworld().getGameTime();
        if (m.high) s.highDone++;
        // Finishing the guide marks the player guided and grants a leather set and the cannon.
        if (m.type == GUIDE)
        {
            s.guided = true;
            for (Item it : new Item[] { Items.LEATHER_HELMET, Items.LEATHER_CHESTPLATE, Items.LEATHER_LEGGINGS,
                    Items.LEATHER_BOOTS })
                give(p, new ItemStack(it));
            p.sendSystemMessage(Component.translatable("chat.shincolle:story.leather").withStyle(ChatFormatting.AQUA));
            giveCannon(p);
        }
        // The paying NPC is named when there is one, otherwise the stored giver.
        Component who = npc == null ? text(m.giver) : npc.getDisplayName();
        p.sendSystemMessage(Component.translatable("chat.shincolle:story.done", title(m))
                .withStyle(ChatFormatting.GREEN));
        if (m.deaths > 0)
            p.sendSystemMessage(Component.translatable("chat.shincolle:story.notmuchhelp", who)
                    .withStyle(ChatFormatting.GRAY));
        else if (m.type == GUIDE)
            p.sendSystemMessage(Component.translatable("chat.shincolle:story.welcome", who)
                    .withStyle(ChatFormatting.AQUA));
        p.level().playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS,
                0.7F, 1.2F);
        // Example: the fifth completion lifts done from 4 to 5, moving an armed, ready player from
        // tier 0 to 1 and sending the tier-1 message.
        int tierAfter = tier(p);
        if (tierAfter > tierBefore)
            p.sendSystemMessage(Component.translatable("chat.shincolle:story.tier." + tierAfter)
                    .withStyle(ChatFormatting.GOLD));
        // Captains.tested() sees the finished mission before it is cleared.
        Captains.tested(p, m);
        // The mission is cleared, then the guide removed, the client updated and NextStep told, in
        // that order.
        s.mission = new StoryData.Mission();
        dirty(p);
        removeGuide(p.getUUID());
        sync(p);
        NextStep.after(p);
    }

    /**
     * The mission failed. `what` 1 follows up with revenge, 2 with a report and then
     * revenge, anything else with a report only.
     */
    static void fallen(ServerPlayer p, StoryData.Mission m, int what)
    {
        StoryData.Story s = story(p);
        p.sendSystemMessage(Component.translatable("chat.shincolle:story.failed", title(m))
                .withStyle(ChatFormatting.RED));
        // Target data is captured first, because the mission is about to be replaced.
        int faction = m.faction;
        // A follow-up is at least tier 1 even when the mission stored no Tier.
        int tier = Math.max(1, m.extra.getIntOr("Tier", 0));
        BlockPos from = new BlockPos(m.x, m.y, m.z);
        String place = m.place;
        s.mission = new StoryData.Mission();
        dirty(p);
        sync(p);
        // Under campaign orders the follow-up is a radio order, not revenge or a report.
        if (Campaign.commands(p))
        {
            orderByRadio(p, faction);
            return;
        }
        if (what == 1) revengeLater(p, from, faction, tier, place, null);
        else fallReport(p, from, faction, place, what == 2);
    }

    private static void revengeLater(ServerPlayer p, BlockPos from, int faction, int tier, String fallen, Entity giver)
    {
        // Scans for enemy sites around where the mission was lost.
        whenKnown(p.level().getServer(), from, 1 - faction, 6000.0, reach ->
        {
            if (p.isRemoved() || story(p).mission.active()) return;
            // The search reaches at least FAR even when a nearer ring matched. If no suitable
            // enemy site exists, a plain fall report is sent instead.
            if (!revenge(p, from, faction, tier, fallen, giver, Math.max(FAR, reach)))
                fallReport(p, from, faction, fallen, false);
        });
    }

    public static boolean revenge(ServerPlayer p, BlockPos from, int faction, int tier, String fallen, Entity giver,
            double max)
    {
        ServerLevel ow = p.level().getServer().overworld();
        // Kinds are limited by the tier, treated as at least 1, and any distance up to max is
        // allowed.
        SiteIndex.Site site = site(ow, from, 1 - faction, 0.0, max, k -> warKind(Math.max(1, tier), k));
        if (site == null) return false;
        StoryData.Mission m = new StoryData.Mission();
        m.type = ATTACK;
        m.faction = faction;
        aim(m, site);
        // Without a giver the order comes from faction HQ.
        m.giver = giver != null ? json(giver.getDisplayName())
                : json(Component.translatable("story.shincolle.giver.hq." + faction));
        double d = Math.hypot(m.x - from.getX(), m.z - from.getZ());
        int w = Math.min(4, kindTier(kindOf(site)));
        // Bases are higher than in war() (8 and 20 against 6 and 15), and distance counts from the
        // fallen site. Example: an outpost (w = 2) 400 away gives 8 + 12 + 2 = 22 emeralds.
        m.emeralds = 8 + 6 * w + (int) (d / 200.0);
        m.merit = 20 + 15 * w + (int) (d / 100.0);
        m.exp = 50 + 40 * w + (int) (d / 30.0);
        m.trust = 10;
        m.high = true;
        m.extra.putInt("Tier", tier);
        m.extra.putString("Revenge", fallen);
        assign(p, m);
        return true;
    }

    private static void fallReport(ServerPlayer p, BlockPos from, int faction, String fallen, boolean thenRevenge)
    {
        whenKnown(p.level().getServer(), from, faction, 6000.0, reach ->
        {
            if (p.isRemoved() || story(p).mission.active()) return;
            // The report goes to a friendly site at least 48 away from the lost target. Example:
            // reach 1500 searches 48 to 1500.
            SiteIndex.Site to = site(p.level().getServer().overworld(), from, faction, 48.0, Math.max(49, reach));
            // If no such site exists, no follow-up is given.
            if (to == null) return;
            StoryData.Mission n = new StoryData.Mission();
            n.type = REPORT;
            n.faction = faction;
            aim(n, to);
            n.giver = json(Component.translatable("story.shincolle.giver.hq." + faction));
            n.emeralds = 3;
            n.merit = 5;
            n.exp = 15;
            n.trust = 1;
            n.extra.putString("Fallen", fallen);
            if (thenRevenge)
            {
                n.extra.putBoolean("ThenRevenge", true);
                n.extra.putLong("FallenAt", from.asLong());
            }
            assign(p, n);
        });
    }

    public static void onFell(ServerPlayer p)
    {
        // Without a position, the death can never count as a battle loss.
        onFell(p, null);
    }

    /** The player died during a mission, at `where` if known. */
    public static void onFell(ServerPlayer p, Vec3 where)
    {
        StoryData.Story s = story(p);
        StoryData.Mission m = s.mission;
        // The guide mission ignores deaths.
        if (!m.active() || m.type == GUIDE) return;
        if (Invasion.is(m))
        {
            // Dying near an invasion fight loses it outright. Other deaths during an invasion only
            // raise the count and never fail it here.
            if (Invasion.fighting(m) && where != null
                    && Math.hypot(where.x - m.x, where.z - m.z) < Battle.reach(m.extra.getStringOr("Kind", "")) + 80)
            {
                Invasion.lost(p, m, null, 3);
                return;
            }
            m.deaths++;
            dirty(p);
            return;
        }
        // The count is raised before the checks, so the message shows the new number. Example: the
        // first death reports 1 of 3.
        m.deaths++;
        dirty(p);
        // Dying in the battle itself loses it at once.
        boolean battle = Battle.inBattle(m) && where != null
                && Math.hypot(where.x - m.x, where.z - m.z) < Battle.reach(m.extra.getStringOr("Kind", "")) + 80;
        // Away from a battle, the mission survives until deaths reach MAX_DEATHS.
        if (!battle && m.deaths < MAX_DEATHS)
        {
            p.sendSystemMessage(Component.translatable("chat.shincolle:story.fell",
                    m.deaths, MAX_DEATHS).withStyle(ChatFormatting.YELLOW));
            return;
        }
        p.sendSystemMessage(Component.translatable("chat.shincolle:story.failed", title(m))
                .withStyle(ChatFormatting.RED));
        if (Mark.has(m)) Mark.lost(p, m);
        // A battle loss also costs merit, at least 10 or half the reward, and trust, at least 2 or
        // half, never dropping below 0.
        if (battle)
        {
            p.sendSystemMessage(Component.translatable("chat.shincolle:story.lostbattle")
                    .withStyle(ChatFormatting.GRAY));
            if (FactionHelper.faction(p) == m.faction) FactionHelper.loseMerit(p, Math.max(10, m.merit / 2));
            int f = Math.max(0, Math.min(1, m.faction));
            s.trust[f] = Math.max(0, s.trust[f] - Math.max(2, m.trust / 2));
        }
        int faction = m.faction;
        // Companions are released before the mission is cleared.
        Expedition.dismiss(p, m);
        s.mission = new StoryData.Mission();
        dirty(p);
        sync(p);
        // The report is placed relative to where the player fell, or to the overworld spawn
        // outside the overworld.
        BlockPos at = p.level() == p.level().getServer().overworld()
                ? p.blockPosition()
                : LegacyWorld.spawnPos(p.level().getServer().overworld());
        // Report the failure at a friendly settlement, preferably not the nearest.
        whenKnown(p.level().getServer(), at, faction, 6000.0, reach ->
        {
            if (p.isRemoved() || story(p).mission.active()) return;
            ServerLevel ow = p.level().getServer().overworld();
            // The nearest friendly site within reach, used when no farther one exists.
            SiteIndex.Site site = site(ow, at, faction, 0.0, reach);
            if (site == null) return;
            StoryData.Mission n = new StoryData.Mission();
            n.type = REPORT;
            n.faction = faction;
            // A site beyond NEAR is preferred; the Math.max keeps the upper bound above NEAR.
            SiteIndex.Site to = site(ow, at, faction, NEAR, Math.max(301, reach));
            aim(n, to != null ? to : site);
            n.giver = json(Component.translatable("story.shincolle.giver.hq." + faction));
            n.emeralds = 4;
            n.merit = 6;
            n.exp = 20;
            n.trust = 1;
            // Set directly instead of through assign(), so the recent lists, description, dialog
            // refresh and transport offer are skipped.
            story(p).mission = n;
            dirty(p);
            p.sendSystemMessage(Component.translatable("chat.shincolle:story.taken", title(n))
                    .withStyle(ChatFormatting.GOLD));
            sync(p);
        });
    }

    private static void give(ServerPlayer p, ItemStack st)
    {
        // What Inventory.add cannot take is dropped at the player.
        if (!p.getInventory().add(st)) LegacyEntities.drop(p, st);
    }

    public static void sync(ServerPlayer p)
    {
        // Skipped when the player's level has no server.
        if (p.level().getServer() == null) return;
        FriendlyByteBuf buf = PacketByteBufs.create();
        // The whole checkpoint tag travels as NBT on the WAYPOINT channel.
        buf.writeNbt(checkpoint(p));
        ServerPlayNetworking.send(p, WAYPOINT, buf);
    }

    /** The waypoint sent to the client; visitors, envoys and transports override the mission's. */
    public static CompoundTag checkpoint(ServerPlayer p)
    {
        // While the prologue supplies a waypoint, it replaces everything else.
        CompoundTag pro = Prologue.checkpoint(p);
        if (pro != null) return pro;
        StoryData.Mission m = story(p).mission;
        CompoundTag t = new CompoundTag();
        t.putBoolean("Active", m.active());
        // With no mission, NextStep may fill the tag with a hint.
        if (!m.active()) NextStep.checkpoint(story(p), t, FactionHelper.faction(p));
        if (m.active())
        {
            t.putInt("X", m.x);
            t.putInt("Y", m.y);
            t.putInt("Z", m.z);
            t.putString("Dim", m.dim);
            t.putString("Label", json(title(m)));
            // Stage-1 battle missions show how many enemies are left; a built mine shows the work
            // still needed.
            if (m.extra.getIntOr("Stage", 0) == 1 && (m.type == ATTACK || m.type == DEFEND || m.type == PATROL))
                t.putInt("Left", m.extra.getIntOr("Left", 0));
            if (m.type == MINE && m.extra.getBooleanOr("Built", false))
                t.putInt("Left", Math.max(0, m.extra.getIntOr("Need", 0) - m.extra.getIntOr("Prog", 0)));
            // Progress as a capped percentage. Example: Prog 3 of Need 8 gives 300 / 8 = 37.
            if (m.extra.getIntOr("Prog", 0) > 0 && m.extra.getIntOr("Need", 0) > 0)
                t.putInt("Prog", Math.min(100, m.extra.getIntOr("Prog", 0) * 100 / m.extra.getIntOr("Need", 0)));
            t.putInt("Faction", m.faction);
            t.putInt("Icon", icon(m));
            if ((m.type == SUPPLY || m.type == PROJECT) && !m.item.isEmpty())
            {
                t.putString("Item", m.item);
                t.putInt("Count", m.count);
            }
            // When the NPC to talk to is known, the waypoint points at that entity and uses icon
            // 6.
            if ((talks(m) || m.type == BASE) && m.extra.getIntOr("NpcId", 0) > 0)
            {
                t.putInt("Npc", m.extra.getIntOr("NpcId", 0));
                t.putInt("Icon", 6);
            }
            if (Mark.has(m)) Mark.waypoint(m, t);
        }
        // Visitor, envoy and transport each override in turn, so a waiting plane wins over an
        // envoy, which wins over a visitor. Each clears the mission-only counters and goods.
        Entity visitor = Visits.waiting(p);
        if (visitor != null)
        {
            t.putBoolean("Active", true);
            t.putInt("X", visitor.getBlockX());
            t.putInt("Y", visitor.getBlockY());
            t.putInt("Z", visitor.getBlockZ());
            t.putString("Dim", visitor.level().dimension().identifier().toString());
            t.putInt("Faction", FactionHelper.faction(p) < 0 ? 1 : FactionHelper.faction(p));
            t.putString("Label", json(Component.translatable("chat.shincolle:visit.pin" + Visits.suffix(visitor),
                    visitor.getDisplayName())));
            t.putInt("Npc", visitor.getId());
            t.putInt("Icon", 6);
            t.remove("Left");
            t.remove("Prog");
            t.remove("Item");
            t.remove("Count");
        }
        Entity envoy = Diplomacy.envoy(p);
        if (envoy != null)
        {
            t.putBoolean("Active", true);
            t.putInt("X", envoy.getBlockX());
            t.putInt("Y", envoy.getBlockY());
            t.putInt("Z", envoy.getBlockZ());
            t.putString("Dim", envoy.level().dimension().identifier().toString());
            // The envoy pin uses the other faction; a player with no faction is treated as faction
            // 0.
            t.putInt("Faction", 1 - Math.max(0, FactionHelper.faction(p)));
            t.putString("Label", json(Component.translatable("chat.shincolle:treaty.pin")));
            t.putInt("Npc", envoy.getId());
            t.putInt("Icon", 6);
            t.remove("Left");
            t.remove("Prog");
            t.remove("Item");
            t.remove("Count");
        }
        EntityTransportPlane plane = Transport.waiting(p);
        if (plane != null)
        {
            t.putBoolean("Active", true);
            t.putInt("X", plane.getBlockX());
            t.putInt("Y", plane.getBlockY());
            t.putInt("Z", plane.getBlockZ());
            t.putString("Dim", plane.level().dimension().identifier().toString());
            t.putInt("Faction", FactionHelper.faction(p) < 0 ? 1 : FactionHelper.faction(p));
            t.putString("Label", json(Component.translatable("chat.shincolle:transport.pin")));
            t.putInt("Npc", plane.getId());
            t.putInt("Icon", 8);
            t.remove("Left");
            t.remove("Prog");
            t.remove("Item");
            t.remove("Count");
        }
        return t;
    }

    /** Missions turned in by talking to someone. */
    private static boolean talks(StoryData.Mission m)
    {
        // Types turned in by talking: the tick loop looks up and holds an NPC for these.
        return m.type == GUIDE || m.type == REPORT || m.type == SUPPLY || m.type == PROJECT
                || (m.type == EXPLORE || m.type == RECON) && back(m);
    }

    /** Keeps track of the NPC to talk to at the target while the player is near. */
    private static void person(ServerPlayer p, StoryData.Mission m)
    {
        ServerLevel level = p.level();
        Entity npc = null;
        // The NPC is tracked only within 160 blocks horizontally of the target, in its dimension;
        // otherwise it is forgotten.
        if (p.level().dimension().identifier().toString().equals(m.dim)
                && Math.hypot(p.getX() - m.x, p.getZ() - m.z) < 160.0)
        {
            if (m.extra.read("Npc", UUIDUtil.CODEC).isPresent())
                npc = level.getEntity(m.extra.read("Npc", UUIDUtil.CODEC).orElse(null));
            // The stored NPC is kept while it lives and stays within 110 blocks horizontally of
            // the target; otherwise a new one is chosen.
            if (npc == null || !npc.isAlive() || npc.distanceToSqr(m.x, npc.getY(), m.z) > 12100.0)
                npc = whoToTalk(level, m);
        }
        if (npc != null) m.extra.store("Npc", UUIDUtil.CODEC, npc.getUUID());
        else m.extra.remove("Npc");
        int id = npc == null ? 0 : npc.getId();
        // Saved and resent only when the entity id changes, so the client gets a new waypoint only
        // then.
        if (id != m.extra.getIntOr("NpcId", 0))
        {
            m.extra.putInt("NpcId", id);
            dirty(p);
            sync(p);
        }
    }

    /** Captains first, then camp leaders, then scientists (scientists first for projects), then the nearest. */
    private static Entity whoToTalk(ServerLevel level, StoryData.Mission m)
    {
        // Looks 96 blocks each way horizontally, from 48 below the target to 64 above it.
        AABB box = new AABB(m.x - 96, m.y - 48, m.z - 96, m.x + 96, m.y + 64, m.z + 96);
        Entity best = null;
        double bd = Double.MAX_VALUE;
        // Start above every real rank (0-3), so the first candidate is always accepted.
        int br = 9;
        for (Entity e : level.getEntities((Entity) null, box,
                other -> other.isAlive() && NpcDialog.factionOf(other) == m.faction))
        {
            boolean captain = e instanceof PlayableShipEntity s && s.isCaptain();
            boolean leader = e instanceof EntityCampLeader;
            boolean scientist = e instanceof EntityScientist;
            // Lower rank wins. Projects put scientists first; other missions put captains first,
            // then camp leaders.
            int r = m.type == PROJECT ? scientist ? 0 : captain ? 1 : leader ? 2 : 3
                    : captain ? 0 : leader ? 1 : scientist ? 2 : 3;
            double d = e.distanceToSqr(m.x, e.getY(), m.z);
            // Skip unless the rank is better, or equal and strictly nearer the target
            // horizontally.
            if (r >= br && (r != br || !(d < bd))) continue;
            br = r;
            bd = d;
            best = e;
        }
        return best;
    }

    /** The NPC to talk to stops and looks at the player when close. */
    private static void waits(ServerPlayer p, StoryData.Mission m)
    {
        if (!m.extra.read("Npc", UUIDUtil.CODEC).isPresent()) return;
        Entity e = p.level().getEntity(m.extra.read("Npc", UUIDUtil.CODEC).orElse(null));
        // Only mobs with AI, within 12 blocks, are held.
        if (e instanceof Mob mob && !mob.isNoAi() && !(p.distanceToSqr(e) > 144.0))
        {
            mob.getNavigation().stop();
            if (mob instanceof PlayableShipEntity s) s.getNavigation().stop();
            // Villagers walk by brain memory, so their walk target is cleared as well.
            if (mob instanceof Villager v) v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            mob.getLookControl().setLookAt(p, 30.0F, 30.0F);
        }
    }

    private static int icon(StoryData.Mission m)
    {
        // Icon index sent to the client: GUIDE, REPORT and returning expeditions share 0, and
        // anything unlisted also gets 0.
        return switch (m.type)
        {
            case SUPPLY -> 1;
            case ATTACK, DEFEND, PATROL -> 2;
            case PROJECT, BASE -> 5;
            case EXPLORE -> back(m) ? 0 : 4;
            case RECON -> back(m) ? 0 : 3;
            case MINE -> 7;
            default -> 0;
        };
    }

    private static void tick(MinecraftServer server)
    {
        // Each subsystem runs on its own tick offset (modulo 10, 20 or 40) so they are spread over
        // different ticks.
        for (ServerPlayer p : server.getPlayerList().getPlayers())
        {
            StoryData.Story s = StoryData.get(server).get(p.getUUID());
            StoryData.Mission m = s.mission;
            // A sabotage mission missing its mark gets one on the enemy weapon.
            if (m.active() && m.type == ATTACK && m.extra.getBooleanOr("Sabotage", false) && !m.extra.contains("Mark"))
            {
                m.extra.putString("Kind", "weapons");
                Mark.weapon(m, m.x, m.z, 1 - m.faction);
                dirty(p);
            }
            // Invasion, marked-target and battle ticks exclude each other; only the first that
            // applies runs.
            if (Invasion.is(m))
            {
                if (server.getTickCount() % 20 == 0) Invasion.tick(p, m, server.overworld().getGameTime());
            }
            else if (Mark.has(m))
            {
                if (server.getTickCount() % 20 == 0) Mark.tick(p, m, server.overworld().getGameTime());
            }
            else if (m.active() && (m.type == ATTACK || m.type == DEFEND || m.type == PATROL)
                    && server.getTickCount() % 20 == 0)
            {
                Battle.tick(p, m, server.overworld().getGameTime());
            }
            // Nemesis rise is checked whether or not a mission is active.
            if (server.getTickCount() % 20 == 11 && !s.nemesis.isEmpty())
                Mark.rise(p, server.overworld().getGameTime());
            if (m.active() && (m.type == EXPLORE || m.type == RECON) && server.getTickCount() % 10 == 0)
                Expedition.tick(p, m);
            // The transport tick runs for any active mission.
            if (m.active() && server.getTickCount() % 40 == 21) Transport.tick(p, m);
            if (m.active() && m.type == MINE && server.getTickCount() % 10 == 5) Mine.tick(p, m);
            if (m.active() && m.type == BASE && server.getTickCount() % 10 == 3) Home.tick(p, m);
            // A raid on the base ends the base mission.
            if (m.active() && m.type == BASE && server.getTickCount() % 40 == 13
                    && RaidData.get(server).get(p.getUUID()) != null)
            {
                // Completed with no NPC, then followed by a radio order.
                int faction = m.faction;
                complete(p, null);
                orderByRadio(p, faction);
                // The mission was just cleared, so the rest of this player's loop is skipped.
                continue;
            }
            // A Rebuild supply is checked once a second once the player is within ARRIVE of the
            // target.
            if (m.active() && m.type == SUPPLY && m.extra.getBooleanOr("Rebuild", false)
                    && server.getTickCount() % 20 == 9 && here(p, m) && distance(p, m) < ARRIVE)
                Captains.rebuilt(p, m);
            if (m.active() && talks(m))
            {
                if (server.getTickCount() % 20 == 7) person(p, m);
                // The NPC is held every other tick.
                if ((server.getTickCount() & 1) == 0 && m.extra.getIntOr("NpcId", 0) > 0) waits(p, m);
            }
            if (m.active() && m.type == GUIDE)
            {
                // On arrival the guide, if any, announces it once. It is kept as a first ship when
                // the player has none, otherwise removed. The mission stays open until turned in.
                if (here(p, m) && distance(p, m) < ARRIVE)
                {
                    if (GUIDES.containsKey(p.getUUID()))
                    {
                        p.sendSystemMessage(Component.translatable("chat.shincolle:story.arrived")
                                .withStyle(ChatFormatting.AQUA));
                        if (s.mate || !keepGuide(p, s)) removeGuide(p.getUUID());
                    }
                    // The flag persists, so the guide is not spawned again while the player
                    // lingers.
                    m.extra.putBoolean("Arrived", true);
                    continue;
                }
                if (m.extra.getBooleanOr("Arrived", false)) continue;
                // The guide walks only in the overworld with a living player; elsewhere it is
                // removed.
                if (p.level() == server.overworld() && p.isAlive())
                {
                    Entity g = GUIDES.get(p.getUUID());
                    // A missing, removed or other-world guide is replaced; if none can be spawned,
                    // this tick is skipped.
                    if (g == null || g.isRemoved() || g.level() != p.level())
                    {
                        removeGuide(p.getUUID());
                        g = spawnGuide(p, m.faction);
                        if (g == null) continue;
                    }
                    long now = server.overworld().getGameTime();
                    // Automatic tips stop after GUIDE_TIPS; later lines come only from clicks.
                    if (m.extra.getIntOr("Tip", 0) < GUIDE_TIPS && now >= m.extra.getLongOr("TipAt", 0L))
                        guideTalk(p, g, m, now);
                    boolean talking = now < m.extra.getLongOr("TalkUntil", 0L);
                    // The guide walks ahead of the player toward the target, a little to the side.
                    double dx = m.x - p.getX();
                    double dz = m.z - p.getZ();
                    // The length is at least 1, so there is no division by zero at the target.
                    double len = Math.max(1.0, Math.hypot(dx, dz));
                    double fx = dx / len;
                    double fz = dz / len;
                    // The aim point is 4.5 blocks ahead toward the target and 2 blocks to the side
                    // (the forward vector turned a quarter).
                    double tx = p.getX() + fx * 4.5 - fz * 2.0;
                    double tz = p.getZ() + fz * 4.5 + fx * 2.0;
                    // A guide more than 24 blocks (576 squared) from its spot jumps there at once.
                    if (g.distanceToSqr(tx, p.getY(), tz) > 576.0) g.teleportTo(tx, ground(p, tx, tz), tz);
                    double wx = tx - g.getX();
                    double wz = tz - g.getZ();
                    double wd = Math.hypot(wx, wz);
                    // Step size is 15% of the gap, kept between 0.17 and 0.7 and never past the
                    // spot; under 0.35 the guide stands. Example: gap 2 gives 0.3, gap 10 gives
                    // 0.7.
                    double step = wd < 0.35 ? 0.0 : Math.min(wd, Math.min(0.7, Math.max(0.17, wd * 0.15)));
                    // While talking, the guide stands still if within 8 blocks.
                    if (talking && wd < 8.0) step = 0.0;
                    double nx = g.getX() + (step > 0.0 ? wx / wd * step : 0.0);
                    double nz = g.getZ() + (step > 0.0 ? wz / wd * step : 0.0);
                    // Height eases halfway toward the ground each tick instead of snapping.
                    double ny = g.getY() + (ground(p, nx, nz) - g.getY()) * 0.5;
                    double lx = step > 0.0 ? wx : p.getX() - g.getX();
                    double lz = step > 0.0 ? wz : p.getZ() - g.getZ();
                    // The guide faces its motion, or the player when standing, and turns at most
                    // 25 degrees a tick.
                    float yaw = Mth.approachDegrees(g.getYRot(),
                            (float) (Math.atan2(lz, lx) * 180.0 / Math.PI) - 90.0F, 25.0F);
                    g.snapTo(nx, ny, nz, yaw, 0.0F);
                    g.setYHeadRot(yaw);
                    g.setYBodyRot(yaw);
                    // All motion is set by position each tick; velocity is zeroed so nothing else
                    // moves it.
                    g.setDeltaMovement(0.0, 0.0, 0.0);
                    g.setCustomNameVisible(false);
                    // A particle marks the guide every 12 ticks.
                    if (server.getTickCount() % 12 == 0)
                        ((ServerLevel) g.level()).sendParticles(ParticleTypes.END_ROD, g.getX(),
                                g.getY() + g.getBbHeight() + 0.3, g.getZ(), 1, 0.05, 0.05, 0.05, 0.0);
                    continue;
                }
                removeGuide(p.getUUID());
                continue;
            }
            // With any other mission, or none, a leftover guide is removed.
            if (GUIDES.containsKey(p.getUUID())) removeGuide(p.getUUID());
        }
    }

    private static void guideTalk(ServerPlayer p, Entity g, StoryData.Mission m, long now)
    {
        int tip = m.extra.getIntOr("Tip", 0);
        Component who = Component.translatable("story.shincolle.guide.name." + Math.max(0, Math.min(1, m.faction)));
        // Past the last tip the guide repeats a generic line.
        Component line = Component.translatable(tip < GUIDE_TIPS ? "chat.shincolle:guide.tip." + tip
                : "chat.shincolle:guide.more");
        p.sendSystemMessage(Component.translatable("chat.shincolle:guide.say", who, line)
                .withStyle(ChatFormatting.AQUA));
        if (tip < GUIDE_TIPS) m.extra.putInt("Tip", tip + 1);
        // Every talk, clicks included, pushes the next automatic tip 300 ticks later.
        m.extra.putLong("TipAt", now + GUIDE_TIP_EVERY);
        // For the next 60 ticks the tick loop keeps the guide still near the player.
        m.extra.putLong("TalkUntil", now + 60L);
        dirty(p);
        g.level().playSound(null, g.getX(), g.getY(), g.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.NEUTRAL,
                0.8F, 1.4F);
    }

    public static void guideClicked(ServerPlayer p, Entity g)
    {
        // Only the player's own current guide responds.
        if (GUIDES.get(p.getUUID()) != g) return;
        StoryData.Mission m = story(p).mission;
        if (!m.active() || m.type != GUIDE) return;
        long now = p.level().getServer().overworld().getGameTime();
        // Clicks less than 20 ticks apart are ignored.
        if (now - m.extra.getLongOr("ClickAt", 0L) < 20L) return;
        m.extra.putLong("ClickAt", now);
        guideTalk(p, g, m, now);
    }

    /** Ground height at x/z, or the player's height when it is far off. */
    private static double ground(ServerPlayer p, double x, double z)
    {
        // Leaves are ignored, so the guide walks on the ground under trees.
        int gy = p.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(x), (int) Math.floor(z));
        // More than 6 blocks off from the player, as in caves or at cliffs, the player's height is
        // used instead.
        return Math.abs(gy - p.getY()) < 6.0 ? gy : p.getY();
    }

    /** The guide stays with the player as their first ship. */
    private static boolean keepGuide(ServerPlayer p, StoryData.Story s)
    {
        Entity g = GUIDES.get(p.getUUID());
        // Only a ship guide that still exists can stay on as the player's ship.
        if (g instanceof PlayableShipEntity ship && !g.isRemoved())
        {
            // Taken out of GUIDES first, so removeGuide() will not discard it, and its guide flags
            // are undone.
            GUIDES.remove(p.getUUID());
            ship.removeTag(GUIDE_TAG);
            ship.setPermanentlyInvulnerable(false);
            ship.setNoGravity(false);
            ship.setSilent(false);
            ship.setNoAi(false);
            adopt(p, s, ship, s.mission.faction);
            return true;
        }
        return false;
    }

    public static boolean giveMate(ServerPlayer p)
    {
        StoryData.Story s = story(p);
        int faction = FactionHelper.faction(p);
        // Once per player, and only in a faction.
        if (s.mate || faction == FactionHelper.NONE) return false;
        // Spawned 1.6 blocks away, 60 degrees to the side of where the player faces, at the
        // player's height.
        Vec3 side = p.position().add(Vec3.directionFromRotation(0.0F, p.getYRot() + 60.0F)
                .multiply(1.0, 0.0, 1.0).normalize().scale(1.6));
        Entity e = EntityHelper.createShipEntity(p.level(), Bond.guideClass(faction), null, side.x, p.getY(),
                side.z, true);
        if (e instanceof PlayableShipEntity ship)
        {
            adopt(p, s, ship, faction);
            return true;
        }
        return false;
    }

    private static void adopt(ServerPlayer p, StoryData.Story s, PlayableShipEntity ship, int faction)
    {
        EntityHelper.setPetPlayerUUID(p.getUUID(), ship);
        EntityHelper.setPetPlayerUID(p, ship);
        // A fresh mate starts at level 1 with grudge and both ammo types stocked.
        ship.setShipLevel(1, true);
        ship.addGrudge(6000);
        ship.addAmmoLight(300);
        ship.addAmmoHeavy(60);
        OriginalsHelper.claim(ship);
        FactionHelper.onShipJoined(p, ship);
        ship.resetAI();
        Bond.bind(p, ship);
        // Marks the mate given, so giveMate() and the arrival check do not grant another.
        s.mate = true;
        dirty(p);
        ServerLevel level = p.level();
        level.sendParticles(ParticleTypes.HEART, ship.getX(), ship.getY() + ship.getBbHeight() + 0.3, ship.getZ(), 6,
                0.4, 0.2, 0.4, 0.0);
        level.playSound(null, ship.getX(), ship.getY(), ship.getZ(), SoundEvents.PLAYER_LEVELUP, SoundSource.NEUTRAL,
                0.6F, 1.6F);
        Component who = Component.translatable("story.shincolle.guide.name." + Math.max(0, Math.min(1, faction)));
        p.sendSystemMessage(Component.translatable("chat.shincolle:guide.say",
                who, Component.translatable("chat.shincolle:guide.staysay")).withStyle(ChatFormatting.AQUA));
        Notice.send(p, Component.translatable("gui.shincolle:notice.mate.title"),
                Component.translatable("gui.shincolle:notice.mate.line", ship.getDisplayName()), ship,
                faction == FactionHelper.ABYSSAL ? 0xE04050 : 0x5AA0FF);
    }

    private static Entity spawnGuide(ServerPlayer p, int faction)
    {
        ServerLevel level = p.level();
        // The ship class depends only on whether the faction is abyssal.
        int cls = faction == FactionHelper.ABYSSAL ? 99 : 98;
        Entity e = EntityHelper.createShipEntity(level, cls, null, p.getX(), p.getY(), p.getZ(), true);
        if (e == null) return null;
        e.addTag(GUIDE_TAG);
        // The guide cannot be harmed, floats, makes no sound and has no AI; the tick loop moves
        // it. It is kept from despawning.
        e.setPermanentlyInvulnerable(true);
        e.setNoGravity(true);
        e.setSilent(true);
        if (e instanceof Mob mob)
        {
            mob.setNoAi(true);
            mob.setPersistenceRequired();
        }
        e.setCustomNameVisible(false);
        // Tracked so the tick loop, clicks and strayGuide() recognise it.
        GUIDES.put(p.getUUID(), e);
        return e;
    }

    public static void removeGuide(UUID admiral)
    {
        // Safe to call with no guide; an already removed guide is not discarded twice.
        Entity g = GUIDES.remove(admiral);
        if (g != null && !g.isRemoved()) g.discard();
    }

    public static boolean strayGuide(Entity e)
    {
        // Tagged, but not the guide currently tracked for any player.
        return e.entityTags().contains(GUIDE_TAG) && !GUIDES.containsValue(e);
    }

    public static boolean isGuide(Entity e)
    {
        // Any tagged ship counts, tracked or not.
        return e instanceof PlayableShipEntity && e.entityTags().contains(GUIDE_TAG);
    }
}
