/*
 * Runs the server side of NPC conversations: it decides whether an NPC will talk to a player,
 * freezes it and keeps it turned toward that player while a panel is open, packs the panel
 * contents into an NBT tag sent on the DATA channel, and handles button presses arriving on the
 * ACTION channel. initServer registers the packet receiver, a per-tick loop and an entity-load
 * hook. These three share the TALKING map, which hold fills, release empties, and tickTalks and
 * refresh scan. A talk flows open → hold → private open → build → send, and a button press flows
 * act → handler → private open again, or close.
 */
package com.brirera.shincolle.npc;

import com.brirera.shincolle.capability.SoldierData;
import com.brirera.shincolle.compat.LegacyEffects;
import com.brirera.shincolle.compat.LegacyEntities;
import com.brirera.shincolle.compat.net.PacketByteBufs;
import com.brirera.shincolle.compat.net.ServerPlayNetworking;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.npc.EntityFactionVillager;
import com.brirera.shincolle.entity.soldier.EntityArchitect;
import com.brirera.shincolle.entity.soldier.EntityBaseLeader;
import com.brirera.shincolle.entity.soldier.EntityCampLeader;
import com.brirera.shincolle.entity.soldier.EntityMaleOriginal;
import com.brirera.shincolle.entity.soldier.EntityResident;
import com.brirera.shincolle.entity.soldier.EntityScientist;
import com.brirera.shincolle.entity.soldier.EntitySoldierMob;
import com.brirera.shincolle.handler.ConfigHandler;
import com.brirera.shincolle.story.Airways;
import com.brirera.shincolle.story.Avenge;
import com.brirera.shincolle.story.Barracks;
import com.brirera.shincolle.story.BaseTasks;
import com.brirera.shincolle.story.BaseWorks;
import com.brirera.shincolle.story.Campaign;
import com.brirera.shincolle.story.Captains;
import com.brirera.shincolle.story.Diplomacy;
import com.brirera.shincolle.story.Hangar;
import com.brirera.shincolle.story.Home;
import com.brirera.shincolle.story.Settlement;
import com.brirera.shincolle.story.Station;
import com.brirera.shincolle.story.StoryData;
import com.brirera.shincolle.story.StoryHelper;
import com.brirera.shincolle.story.Visits;
import com.brirera.shincolle.utility.CommanderHelper;
import com.brirera.shincolle.utility.FactionHelper;
import com.brirera.shincolle.utility.OriginalStars;
import com.brirera.shincolle.utility.SafeTick;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * Server side of the NPC dialog: builds the panel data sent to the client
 * and handles the client's button actions.
 */
public final class NpcDialog {

    /**
     * Server-to-client channel; it carries both the full panel tag from build and the one-key tag
     * from close, and the client tells them apart by the Close key.
     */
    public static final Identifier DATA = Identifier.fromNamespaceAndPath("shincolle", "npc_data");
    /**
     * Client-to-server channel; its payload is three varints in order: entity id, action code,
     * argument.
     */
    public static final Identifier ACTION = Identifier.fromNamespaceAndPath("shincolle", "npc_action");

    /**
     * Action codes read from the ACTION packet and switched on in act(); the codes 1 to 25 are all
     * taken, and their values must match what the client writes.
     */
    public static final int ACT_ACCEPT = 2;
    public static final int ACT_TURNIN = 3;
    public static final int ACT_ABANDON = 4;
    public static final int ACT_ALLY = 5;
    /**
     * ACT_REFRESH has no case of its own in act(); it falls to a default branch, and the open()
     * that follows resends the panel.
     */
    public static final int ACT_REFRESH = 6;
    public static final int ACT_ORDER = 7;
    public static final int ACT_DROP = 8;
    public static final int ACT_CLOSE = 9;
    public static final int ACT_GIVE = 10;
    public static final int ACT_BUILD = 11;
    public static final int ACT_CHECK = 12;
    public static final int ACT_WANT = 14;
    public static final int ACT_SIGN = 15;
    public static final int ACT_REFUSE = 16;
    public static final int ACT_INVITE = 17;
    public static final int ACT_RECRUIT = 18;
    public static final int ACT_TRAIN = 19;
    public static final int ACT_JOB = 20;
    public static final int ACT_TRIBUTE = 21;
    public static final int ACT_NEWHANGAR = 22;
    public static final int ACT_REMOTE = 23;
    public static final int ACT_UPGRADE = 24;
    public static final int ACT_MOVE = 25;
    public static final int ACT_TRADE = 1;
    public static final int ACT_HIRE = 13;

    /**
     * Entity tag set and cleared together with setNoAi by hold and release, so a frozen NPC can
     * still be recognised after a reload.
     */
    public static final String TALK_TAG = "sc_talking";
    /** NPC standing still and facing the player while a panel is open */
    private static final class Talk {
        /**
         * Looked up each tick to find the online player; refresh matches on it, and a later hold
         * by another player overwrites it.
         */
        UUID player;
        /**
         * Game-time deadline after which tickTalks frees the NPC even if the panel is still open.
         */
        long until;
        /**
         * True when NoAi was already set before the hold; release then leaves NoAi and the tag
         * alone, so an NPC that was frozen for other reasons stays frozen.
         */
        boolean hadNoAi;
    }

    /**
     * Weak keys let unloaded entities drop out without an explicit release; the map is not
     * synchronized, which is why the packet receiver defers its work through server.execute.
     */
    private static final Map<Entity, Talk> TALKING = new WeakHashMap<>();

    // Panel kind, written into the DATA packet so the client can tell
    // villager, captain, leader, scientist, architect and engineer apart.
    public static final int KIND_VILLAGER = 0;
    public static final int KIND_CAPTAIN = 1;
    public static final int KIND_LEADER = 2;
    public static final int KIND_SCIENTIST = 3;
    public static final int KIND_ARCHITECT = 4;
    public static final int KIND_ENVOY = 5;
    public static final int KIND_ENGINEER = 6;
    public static final int KIND_RESIDENT = 7;
    public static final int KIND_BASELEADER = 8;

    /**
     * Static helpers only; never instantiated.
     */
    private NpcDialog() {
    }

    /**
     * Wires up the three hooks that the hold/release state depends on: the action receiver, the
     * per-tick talk loop and the load-time repair of frozen NPCs.
     */
    public static void initServer() {
        ServerPlayNetworking.registerGlobalReceiver(ACTION, (server, player, handler, buf, sender) -> {
            // Reads must follow the client's write order of id, action, argument; swapping any two
            // would misroute every button.
            int id = buf.readVarInt();
            int action = buf.readVarInt();
            // extra argument of the action: quest index, chosen item or job
            int arg = buf.readVarInt();
            // The packet is read off the server thread, so entity lookups and TALKING access are
            // deferred to the server thread here.
            server.execute(() -> {
                // closing only frees the NPC; it skips act()'s range and
                // faction checks so the NPC is never left frozen
                if (action == ACT_CLOSE) {
                    release(player.level().getEntity(id));
                } else {
                    // act() redoes its own lookup, distance and faction checks, because the id
                    // comes from the client.
                    act(player, id, action, arg);
                }
            });
        });
        // keep the NPC parked and turned toward the player while the panel is
        // open; release it when the player leaves or the talk times out
        ServerTickEvents.END_SERVER_TICK.register(server -> SafeTick.run("talk", () -> tickTalks(server)));
        // An entity still present in TALKING is in a live talk and keeps its state; only a tagged
        // entity that nothing is tracking gets repaired.
        ServerEntityEvents.ENTITY_LOAD.register((e, level) -> {
            // a talking NPC unloads with its AI off; without this it
            // would stay frozen, so restore it on load
            if (e.entityTags().contains(TALK_TAG) && !TALKING.containsKey(e)) {
                e.removeTag(TALK_TAG);
                // A tagged entity that is not a Mob only loses the tag, since only Mobs have their
                // AI turned off by hold.
                if (e instanceof Mob m) {
                    m.setNoAi(false);
                }
            }
        });
    }

    /** Hold the NPC in place, facing this player. */
    public static void holdFor(ServerPlayer p, Entity npc) {
        hold(p, npc);
    }

    /** End any talk and let the NPC move again. */
    public static void let(Entity npc) {
        release(npc);
    }

    /** Opens the standard dialog, skipping the special talks of open(). */
    public static void openPlain(ServerPlayer p, Entity npc) {
        int f = factionOf(npc);
        if (f < 0 || !talks(p, npc)) {
            return;
        }
        hold(p, npc);
        open(p, npc, true);
    }

    /**
     * Non-Mobs and dead entities are never tracked, so tickTalks never turns or frees them.
     */
    private static void hold(ServerPlayer p, Entity npc) {
        if (!(npc instanceof Mob m) || !npc.isAlive()) {
            return;
        }
        // Reusing an existing Talk keeps the hadNoAi seen at the first hold; a fresh record on a
        // second hold would read the NoAi this method set itself and never restore the AI.
        Talk t = TALKING.get(npc);
        if (t == null) {
            t = new Talk();
            t.hadNoAi = m.isNoAi();
            if (!t.hadNoAi) {
                // The path is dropped before the AI is switched off, so the NPC does not slide
                // along a stale route.
                m.getNavigation().stop();
                m.setNoAi(true);
                // a talking NPC unloads with its AI off; mark it so the
                // load handler can restore its AI if the panel never closes
                m.addTag(TALK_TAG);
            }
            TALKING.put(npc, t);
        }
        // A new hold from any player takes over the talk and pushes the deadline forward from the
        // current game time.
        t.player = p.getUUID();
        t.until = p.level().getGameTime() + 2400L; // two minutes, then force free
        // Turns the NPC at once rather than waiting for the next tick.
        face(m, p);
    }

    /**
     * Null-tolerant, because callers pass the result of getEntity, which may be null.
     */
    private static void release(Entity npc) {
        if (npc == null) {
            return;
        }
        // The entry is removed whatever happens next; AI and tag are restored only when this code
        // was what turned the AI off.
        Talk t = TALKING.remove(npc);
        if (t != null && !t.hadNoAi && npc instanceof Mob m) {
            m.setNoAi(false);
            m.removeTag(TALK_TAG);
        }
    }

    /**
     * Skips the key copy below on the common tick with nobody talking.
     */
    private static void tickTalks(MinecraftServer server) {
        if (TALKING.isEmpty()) {
            return;
        }
        // Iterates a copy because release() removes entries, and removing from the map while
        // iterating it directly would throw ConcurrentModificationException.
        for (Entity npc : new ArrayList<>(TALKING.keySet())) {
            Talk t = TALKING.get(npc);
            // An entry can be gone by now if a weak key was cleared, so a missing Talk is skipped.
            if (t == null) {
                continue;
            }
            ServerPlayer p = server.getPlayerList().getPlayer(t.player);
            // Frees the NPC when the player is offline, the NPC is removed or dead, they are in
            // different levels, the player is more than 10 blocks away (100 is the squared
            // distance), or the deadline has passed.
            if (p == null || npc.isRemoved() || !npc.isAlive()
                    || p.level() != npc.level() || p.distanceToSqr(npc) > 100.0
                    || npc.level().getGameTime() > t.until) {
                release(npc);
                // The client is told to close only when the NPC is gone and the player is online;
                // after a walk-away or a timeout the panel stays open and the next button press
                // goes through act()'s range check.
                if (p != null && (npc.isRemoved() || !npc.isAlive())) {
                    close(p);
                }
                continue;
            }
            // Re-aims each tick so the NPC follows a moving player.
            if (npc instanceof Mob m) {
                face(m, p);
            }
        }
    }

    /**
     * Yaw comes from atan2 minus 90 degrees because Minecraft's yaw 0 faces +Z; for a player 5
     * blocks east, dx=5 and dz=0, atan2 gives 0, and yaw -90 faces +X. Pitch is negated so a
     * player above gives a negative, upward pitch: dy=1 over 1 horizontal block gives -45.
     */
    private static void face(Mob m, ServerPlayer p) {
        double dx = p.getX() - m.getX();
        double dz = p.getZ() - m.getZ();
        double dy = p.getEyeY() - m.getEyeY();
        float yaw = (float) (Mth.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F;
        float pitch = (float) -(Mth.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * (180.0 / Math.PI));
        m.setYRot(yaw);
        m.setYHeadRot(yaw);
        m.setYBodyRot(yaw);
        m.setXRot(pitch);
    }

    /**
     * Resends the panel of the first held NPC whose Talk names this player, with talk=false so
     * onTalk does not fire again; WeakHashMap order is unspecified, so with several held NPCs the
     * choice is arbitrary, and with none nothing is sent.
     */
    public static void refresh(ServerPlayer p) {
        for (Map.Entry<Entity, Talk> en : TALKING.entrySet()) {
            if (p.getUUID().equals(en.getValue().player)) {
                open(p, en.getKey(), false);
                return;
            }
        }
    }

    /** Faction a quest-giving npc belongs to, or -1 if it gives no quests. */
    public static int factionOf(Entity npc) {
        if (npc instanceof EntityFactionVillager villager) {
            return villager.getFaction();
        }
        if (npc instanceof EntityCampLeader leader) {
            return leader.faction();
        }
        if (npc instanceof EntityScientist sci) {
            return sci.faction();
        }
        if (npc instanceof EntityArchitect arc) {
            return arc.faction();
        }
        if (npc instanceof EntityResident res) {
            return res.faction();
        }
        if (npc instanceof PlayableShipEntity ship && ship.isCaptain()) {
            return ship.getCaptainFaction();
        }
        return -1;
    }

    /**
     * Public entry for a player interacting with an NPC: it runs the special-case talks in a fixed
     * order and falls back to the standard panel.
     */
    public static void open(ServerPlayer p, Entity npc) {
        int f = factionOf(npc);
        if (f < 0) {
            return;
        }
        if (!talks(p, npc)) {
            return;
        }
        int pf = FactionHelper.faction(p);
        // Only villagers and scientists flee, and only from a non-creative player who belongs to a
        // faction other than the NPC's; a player with no faction is never treated as an enemy.
        boolean enemy = (npc instanceof EntityFactionVillager || npc instanceof EntityScientist)
                && !p.isCreative() && pf != FactionHelper.NONE && pf != f;
        if (enemy) {
            // civilians flee from a player of an enemy faction
            LegacyEntities.displayClientMessage(p,
                    Component.translatable("dialog.shincolle.enemy.fear." + f)
                            .withStyle(ChatFormatting.RED), true);
            p.level().playSound(null, npc.getX(), npc.getY(), npc.getZ(),
                    SoundEvents.VILLAGER_NO, SoundSource.NEUTRAL, 1.0F, 1.0F);
            if (npc instanceof PathfinderMob mob) {
                // The target is the NPC position pushed 10 blocks further along the horizontal
                // line from player to NPC (y is zeroed before normalising), and the NPC runs there
                // at speed 1.2.
                Vec3 away = npc.position().subtract(p.position()).multiply(1, 0, 1)
                        .normalize().scale(10).add(npc.position());
                mob.getNavigation().moveTo(away.x, away.y, away.z, 1.2);
            }
            return;
        }
        // a wounded soldier only speaks its last will, and only to its own faction
        if (npc instanceof EntitySoldierMob mob && mob.isWounded()) {
            // A wounded soldier returns here either way, so a player of another faction gets no
            // panel and no words.
            if (pf == f) {
                Avenge.lastWill(p, mob);
            }
            return;
        }
        // A visit takes precedence over the captain, architect and standard talks below.
        if (Visits.visitorOf(p, npc)) {
            Visits.greet(p, npc);
            return;
        }
        // a captain of the player's own faction may have her own talk
        if (npc instanceof PlayableShipEntity cap && cap.isCaptain()
                && pf == f && Captains.talk(p, cap)) {
            return;
        }
        // architects on a job talk about that job
        if (npc instanceof EntityArchitect arc && arc.job() == EntityArchitect.JOB_TELEPORTER) {
            Station.talk(p, arc);
            return;
        }
        if (npc instanceof EntityArchitect arc && arc.job() == EntityArchitect.JOB_AIRFIELD) {
            Airways.talk(p, arc);
            return;
        }
        // Only an architect with no job who is not an engineer reaches BaseTasks, and only a true
        // result stops the standard panel from opening.
        if (npc instanceof EntityArchitect arc && arc.job() == EntityArchitect.JOB_NONE && !arc.isEngineer()
                && BaseTasks.talk(p, arc)) {
            return;
        }
        // The NPC is frozen before the packet is sent, so it is already parked when the screen
        // appears.
        hold(p, npc);
        open(p, npc, true);
    }

    /** Whether this world's npc may still be talked to by this player. */
    public static boolean talks(ServerPlayer p, Entity npc) {
        if (npc == null || npc.isRemoved() || !npc.isAlive()) {
            return false;
        }
        if (npc instanceof LivingEntity living && living.isDeadOrDying()) {
            return false;
        }
        // an NPC targeting this player will not talk either
        if (npc instanceof Mob m && m.getTarget() == p) {
            return false;
        }
        // EntitySoldierMob keeps a target of its own through getEntityTarget, which is checked
        // separately from the vanilla one above.
        if (npc instanceof EntitySoldierMob sm && sm.getEntityTarget() == p) {
            return false;
        }
        return true;
    }

    /**
     * When the NPC can no longer talk, the client is told to close instead of getting stale data;
     * the flag is true only on the first open of a conversation, so onTalk runs once per talk and
     * not on each button.
     */
    private static void open(ServerPlayer p, Entity npc, boolean talk) {
        if (!talks(p, npc)) {
            close(p);
            return;
        }
        if (talk) {
            StoryHelper.onTalk(p, npc, factionOf(npc));
        }
        FriendlyByteBuf buf = PacketByteBufs.create();
        buf.writeNbt(build(p, npc));
        ServerPlayNetworking.send(p, DATA, buf);
    }

    /** Tell the client to drop its dialog screen. */
    private static void close(ServerPlayer p) {
        // Sent on the same DATA channel as a full panel; the client must test for the Close key
        // first.
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("Close", true);
        FriendlyByteBuf buf = PacketByteBufs.create();
        buf.writeNbt(tag);
        ServerPlayNetworking.send(p, DATA, buf);
    }

    /**
     * Text is stored in the tag as serialized JSON strings, which the client turns back into
     * components.
     */
    private static String json(Component c) {
        return LegacyEffects.toJson(c);
    }

    /**
     * Fills the tag in two parts: a kind-specific block chosen by the instanceof chain, then
     * shared quest, story and trust fields that every kind not returning early receives.
     */
    public static CompoundTag build(ServerPlayer p, Entity npc) {
        int faction = factionOf(npc);
        int pf = FactionHelper.faction(p);
        CompoundTag tag = new CompoundTag();
        tag.putInt("Id", npc.getId());
        tag.putInt("Faction", faction);
        tag.putInt("PlayerFaction", pf);
        tag.putString("Name", json(npc.getDisplayName()));
        // line flavors: a per-npc seed that changes every day
        long seed = npc.getUUID().getLeastSignificantBits()
                ^ (p.level().getOverworldClockTime() / 24000L);
        int rep = QuestHelper.rep(p, faction);
        tag.putInt("Rep", rep);
        tag.putInt("RepNeed", ConfigHandler.captainAllyRep);
        // Branch order matters: the envoy tag is tested before PlayableShipEntity, and the engineer
        // before the plain architect. Envoy, base leader and resident panels return early and
        // carry none of the quest, story or trust fields below.
        if (npc instanceof EntityCampLeader) {
            tag.putInt("Kind", KIND_LEADER);
            // Hire fields are written only for the leader's own faction; CanHire needs enough
            // emeralds for the hire cost and fewer active soldiers than the player's cap.
            if (pf == faction) {
                tag.putInt("HireCost", Campaign.hireCost(p));
                tag.putBoolean("CanHire", p.getInventory().countItem(Items.EMERALD)
                        >= Campaign.hireCost(p)
                        && SoldierData.get(p.level().getServer())
                                        .countActive(p.getUUID())
                                < CommanderHelper.soldierCap(p));
            }
            tag.putString("Title", json(Component.translatable("dialog.shincolle.leader.title." + faction)));
            int n = (int) Math.floorMod(seed, 3L);
            tag.putString("Line", json(Component.translatable(
                    "dialog.shincolle.leader." + faction + "." + n)));
        } else if (npc instanceof EntityScientist sci) {
            tag.putInt("Kind", KIND_SCIENTIST);
            tag.putString("Title", json(Component.translatable("dialog.shincolle.scientist.title." + faction)));
            boolean can = sci.tradesWith(p);
            tag.putBoolean("CanTrade", can);
            // States 1 to 4 pick specific hints, and any other value shows the ready hint.
            int state = QuestHelper.labState(p, sci);
            tag.putInt("LabState", state);
            int n = (int) Math.floorMod(seed, 4L);
            tag.putString("Line", json(can
                    ? Component.translatable("dialog.shincolle.scientist." + n)
                    : Component.translatable("dialog.shincolle.scientist.refuse")));
            Component hint;
            switch (state) {
                case 1 -> hint = Component.translatable("dialog.shincolle.lab.nofaction",
                        FactionHelper.factionName(faction));
                case 2 -> hint = Component.translatable("dialog.shincolle.lab.enemy");
                case 3 -> hint = Component.translatable("dialog.shincolle.lab.needrep",
                        ConfigHandler.captainAllyRep, rep);
                case 4 -> hint = Component.translatable("dialog.shincolle.lab.already");
                default -> hint = Component.translatable("dialog.shincolle.lab.ok");
            }
            tag.putString("AllyHint", json(hint));
        } else if (npc.entityTags().contains("sc_envoy")) {
            // a faction envoy shows the proposal, not the captain menu
            tag.putInt("Kind", KIND_ENVOY);
            Diplomacy.dialog(p, npc, tag);
            return tag;
        } else if (npc instanceof PlayableShipEntity ship) {
            tag.putInt("Kind", KIND_CAPTAIN);
            tag.putInt("Stars", OriginalStars.of(ship.getShipClass()));
            // male originals use their own lines
            String msuf = ship instanceof EntityMaleOriginal ? ".m" : "";
            tag.putString("Title", json(Component.translatable("dialog.shincolle.captain.title." + faction + msuf)));
            // Each ally state picks its own line, and any state outside 1 to 6 gets the ready
            // line; the need-rep line receives the required rep, the current rep, then the
            // required rep again, and the need-trust line uses the fixed 30 that TrustNeed also
            // reports.
            int state = CaptainHelper.allyState(p, ship);
            tag.putInt("Ally", state);
            Component line;
            switch (state) {
                case 1 -> line = Component.translatable("dialog.shincolle.captain.nofaction",
                        FactionHelper.factionName(faction));
                case 2 -> line = Component.translatable("dialog.shincolle.captain.enemy",
                        FactionHelper.factionName(pf));
                case 3 -> line = Component.translatable("dialog.shincolle.captain.needrep",
                        ConfigHandler.captainAllyRep, rep, ConfigHandler.captainAllyRep);
                case 4 -> line = Component.translatable("dialog.shincolle.captain.limit",
                        ConfigHandler.originalsPerPlayer);
                case 5 -> line = Component.translatable("dialog.shincolle.captain.taken",
                        CaptainHelper.servesName(p.level().getServer(), ship.getShipClass()));
                case 6 -> line = Component.translatable("dialog.shincolle.captain.needtrust", 30);
                default -> line = Component.translatable("dialog.shincolle.captain.ok");
            }
            tag.putString("Line", json(line));
            tag.putString("AllyHint", json(Component.translatable(
                    "dialog.shincolle.captain.command" + msuf)));
            // a visit overrides the usual line
            Component prepare = Visits.talk(p, ship);
            // A non-null visit line replaces Title and Line but leaves Ally and AllyHint as
            // computed.
            if (prepare != null) {
                tag.putString("Title", json(Component.translatable("dialog.shincolle:visit.title")));
                tag.putString("Line", json(prepare));
            }
        } else if (npc instanceof EntityBaseLeader) {
            // the base leader: recruit and train
            tag.putInt("Kind", KIND_BASELEADER);
            Barracks.dialog(p, npc, tag);
            return tag;
        } else if (npc instanceof EntityResident) {
            tag.putInt("Kind", KIND_RESIDENT);
            tag.putString("Title", json(Component.translatable("dialog.shincolle:settle.title")));
            Component line = Settlement.talk(p, npc);
            // When Settlement.talk returns null, a generic settlement line is used so Line is
            // always present.
            tag.putString("Line", json(line != null ? line : Component.translatable("dialog.shincolle:settle.other")));
            Settlement.dialog(p, npc, tag);
            return tag;
        } else if (npc instanceof EntityArchitect eng && eng.isEngineer()) {
            // the engineer's panel is the hangar
            tag.putInt("Kind", KIND_ENGINEER);
            // Unlike the envoy, base leader and resident, the engineer and architect branches fall
            // through and also receive the shared quest, story and trust fields.
            Hangar.dialog(p, eng, tag);
        } else if (npc instanceof EntityArchitect arc) {
            tag.putInt("Kind", KIND_ARCHITECT);
            tag.putString("Title", json(Component.translatable("dialog.shincolle.architect.title")));
            Home.dialog(p, arc, tag);
        } else if (npc instanceof EntityFactionVillager v) {
            tag.putInt("Kind", KIND_VILLAGER);
            tag.putString("Title", json(Component.translatable("dialog.shincolle.villager.title." + faction)));
            boolean can = v.tradesWith(p);
            tag.putBoolean("CanTrade", can);
            int n = (int) Math.floorMod(seed, 4L);
            tag.putString("Line", json(can
                    ? Component.translatable("dialog.shincolle.villager." + faction + "." + n)
                    : Component.translatable("dialog.shincolle.villager.refuse." + faction)));
            // a settled villager speaks as a resident
            Component said = Settlement.resident(v)
                    ? Settlement.talk(p, v) : null;
            if (said != null) {
                tag.putString("Title", json(Component.translatable("dialog.shincolle:settle.title")));
                tag.putString("Line", json(said));
                Settlement.dialog(p, v, tag);
            }
            // Invite needs the same faction, a built home, a villager not yet tied to a base, and
            // room in the settlement.
            tag.putBoolean("CanInvite", pf == faction && Home.built(p)
                    && Settlement.ofBase(v) == null
                    && Settlement.room(p));
        }
        // Creative players count as friendly with every faction, both here and in act().
        boolean friendly = pf == faction || p.isCreative();
        tag.putBoolean("Friendly", friendly);
        QuestData.Book book = QuestHelper.book(p);
        ListTag offers = new ListTag();
        // Unfriendly players get an empty Offers list, but the key is still written so the client
        // always finds it.
        if (friendly) {
            // offers follow the player's story tier
            int tier = StoryHelper.tier(p);
            List<QuestData.Quest> list = QuestHelper.offers(p.level(), npc, faction, tier);
            for (QuestData.Quest o : list) {
                CompoundTag ot = new CompoundTag();
                ot.putString("Title", json(QuestHelper.title(o)));
                ot.putString("Desc", json(QuestHelper.describe(o)));
                ot.putString("Reward", json(QuestHelper.reward(o)));
                // An offer is marked taken when any active quest has the same offerKey.
                boolean taken = false;
                for (QuestData.Quest a : book.active) {
                    if (a.offerKey.equals(o.offerKey)) {
                        taken = true;
                    }
                }
                ot.putBoolean("Taken", taken);
                offers.add(ot);
            }
        }
        tag.put("Offers", offers);

        ListTag active = new ListTag();
        // Active quests of every faction are listed; Here marks those of this NPC's faction so the
        // client can tell them from the rest.
        for (QuestData.Quest q : book.active) {
            CompoundTag at = new CompoundTag();
            at.putString("Title", json(QuestHelper.title(q)));
            at.putString("Desc", json(QuestHelper.describe(q)));
            at.putString("Progress", json(QuestHelper.progress(p, q)));
            at.putBoolean("Done", QuestHelper.done(p, q));
            at.putBoolean("Here", q.faction == faction);
            at.putInt("QFaction", q.faction);
            active.add(at);
        }
        tag.put("Active", active);
        // The cap shown to the client is a constant 3.
        tag.putInt("MaxActive", 3);

        StoryData.Mission m = StoryHelper.story(p).mission;
        tag.putBoolean("StoryHas", m.active());
        if (m.active()) {
            tag.putString("Story", json(StoryHelper.title(m)));
            tag.putInt("StoryDist", StoryHelper.distance(p, m));
            // item missions show what to bring
            if ((m.type == 2 || m.type == 5) && !m.item.isEmpty()) {
                tag.putString("StoryItem", m.item);
                tag.putInt("StoryCount", m.count);
            }
        }
        // leaders, captains and scientists hand out story orders
        boolean gives = npc instanceof EntityCampLeader
                || (npc instanceof PlayableShipEntity s && s.isCaptain())
                || npc instanceof EntityScientist;
        tag.putBoolean("StoryGives", gives && friendly);
        // the player's trust with this faction
        StoryData.Story ts = StoryHelper.story(p);
        // The faction is clamped to 0..1 before indexing trust, so the read stays in bounds:
        // faction 3 reads trust[1] and -1 reads trust[0].
        tag.putInt("Trust", ts.trust[Math.max(0, Math.min(1, faction))]);
        tag.putInt("TrustNeed", 30);
        return tag;
    }

    /**
     * Branches run in a fixed order: envoy, engineer, architect, resident job or tribute, base
     * leader, invite, then the general switch; each earlier branch returns, so later ones never
     * see those NPCs.
     */
    private static void act(ServerPlayer p, int id, int action, int arg) {
        Entity npc = p.level().getEntity(id);
        // An NPC that is missing, dead or more than 10 blocks away is ignored silently, and the
        // client panel is left as it is.
        if (npc == null || !npc.isAlive() || p.distanceToSqr(npc) > 100.0) {
            return;
        }
        int faction = factionOf(npc);
        if (faction < 0) {
            return;
        }
        if (npc.entityTags().contains("sc_envoy")) {
            // Only the player this envoy came to may answer it; sign or refuse then closes the
            // panel, while any other action returns after the release without closing.
            if (!Diplomacy.isEnvoyOf(p, npc)) {
                return;
            }
            release(npc);
            if (action == ACT_SIGN) {
                Diplomacy.accept(p);
            } else if (action == ACT_REFUSE) {
                Diplomacy.refuse(p);
            } else {
                return;
            }
            close(p);
            return;
        }
        // the engineer's hangar buttons
        if (npc instanceof EntityArchitect eng && eng.isEngineer()) {
            switch (action) {
                case ACT_NEWHANGAR -> Hangar.plan(p, eng);
                case ACT_GIVE -> Hangar.give(p, eng);
                case ACT_UPGRADE -> Hangar.upgrade(p, eng, arg);
                case ACT_REMOTE -> Hangar.remote(p, eng);
                case ACT_WANT -> Hangar.choose(p, eng, arg);
                default -> {
                }
            }
            open(p, npc, false);
            return;
        }
        // the architect's home building buttons
        if (npc instanceof EntityArchitect arc) {
            switch (action) {
                case ACT_BUILD -> Home.build(p, arc);
                case ACT_GIVE -> Home.give(p, arc);
                case ACT_CHECK -> BaseWorks.check(p);
                case ACT_WANT -> Home.choose(p, arc, arg);
                // Moving returns without reopening, leaving the follow-up talk to Home.moveTalk.
                case ACT_MOVE -> {
                    Home.moveTalk(p, arc);
                    return;
                }
                default -> {
                }
            }
            open(p, npc, false);
            return;
        }
        // Computed after the architect branches, so engineer and architect buttons carry no
        // faction check of their own.
        boolean friendly = FactionHelper.faction(p) == faction || p.isCreative();
        // a settled resident takes a job or hands over its tribute
        if ((action == ACT_JOB || action == ACT_TRIBUTE)
                && Settlement.resident(npc)) {
            if (action == ACT_JOB) {
                Settlement.setJob(p, npc, arg);
            } else {
                Settlement.collect(p, npc);
            }
            open(p, npc, false);
            return;
        }
        // the base leader recruits and trains soldiers
        if ((action == ACT_RECRUIT || action == ACT_TRAIN) && npc instanceof EntityBaseLeader) {
            // The NPC is released before recruiting or training, and the reopen after it does not
            // hold it again, so it can move while the panel stays up.
            release(npc);
            if (action == ACT_RECRUIT) {
                Barracks.recruit(p);
            } else {
                Barracks.train(p);
            }
            open(p, npc, false);
            return;
        }
        if (action == ACT_INVITE && npc instanceof EntityFactionVillager fv) {
            release(npc);
            // A successful invite closes the panel; a failed one reopens it so the client sees the
            // current state.
            if (Settlement.invite(p, fv)) {
                close(p);
            } else {
                open(p, npc, false);
            }
            return;
        }
        switch (action) {
            case ACT_ACCEPT -> {
                // Accepting requires friendliness, while turn-in and abandon do not; arg is the
                // quest index the client sent.
                if (friendly) {
                    QuestHelper.accept(p, npc, faction, arg);
                }
            }
            case ACT_TURNIN -> QuestHelper.turnIn(p, faction, arg);
            case ACT_ABANDON -> QuestHelper.abandon(p, arg);
            case ACT_ALLY -> {
                // A scientist ally attempt always reopens the panel, while a captain reopens only
                // when CaptainHelper.ally fails.
                if (npc instanceof EntityScientist sci) {
                    QuestHelper.allyLab(p, sci);
                } else if (npc instanceof PlayableShipEntity ship
                        && CaptainHelper.ally(p, ship)) {
                    p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                            SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 0.8F, 1.0F);
                    // a new ally closes the panel
                    close(p);
                    return;
                }
            }
            case ACT_TRADE -> {
                if (npc instanceof EntityScientist sci) {
                    if (sci.tradesWith(p)) {
                        // A successful trade returns without resending, leaving the trade screen
                        // in place of the panel; a refusal prints a message and reopens.
                        sci.openTrade(p);
                        return;
                    }
                    p.sendSystemMessage(Component.translatable("dialog.shincolle.scientist.refuse")
                            .withStyle(ChatFormatting.YELLOW));
                } else if (npc instanceof EntityFactionVillager villager) {
                    if (villager.tradesWith(p)) {
                        villager.openTrade(p);
                        return;
                    }
                    p.sendSystemMessage(Component.translatable("dialog.shincolle.villager.refuse." + faction)
                            .withStyle(ChatFormatting.YELLOW));
                }
            }
            case ACT_HIRE -> {
                // Hiring needs both friendliness and a camp leader.
                if (friendly && npc instanceof EntityCampLeader) {
                    Campaign.hire(p, npc);
                }
            }
            case ACT_ORDER -> {
                // leaders, captains and scientists give story orders
                if (friendly && (npc instanceof EntityCampLeader
                        || (npc instanceof PlayableShipEntity cap && cap.isCaptain())
                        || npc instanceof EntityScientist)) {
                    StoryHelper.order(p, npc, faction);
                }
            }
            // Cancels the current story mission whatever the NPC's faction.
            case ACT_DROP -> StoryHelper.cancel(p, true);
            default -> {
            }
        }
        // Resends the panel to show the effects of the action; if the NPC can no longer talk, the
        // private open() tells the client to close.
        open(p, npc, false);
    }
}
