/*
 * Runs the chain from an invasion leader's fall to a revenge fight. The death hook keeps a leader
 * who leads an invasion alive in a wounded state, and leaderFell turns the failed invasion into a
 * last-will mission. lastWill and afterWill resolve that talk into the next mission, start opens
 * the preparation window, begins brings the player's machine to the fight, and won closes it. A
 * server tick every 40 ticks polls each player to end preparation, handle a late arrival and send
 * summons home. All state lives in the player's story: avengeUntil is 0 when idle, a positive tick
 * while preparing, and -1 once ready.
 */
package com.brirera.shincolle.story;

import com.brirera.shincolle.compat.LegacyEntities;
import com.brirera.shincolle.entity.boss.EntityBoss;
import com.brirera.shincolle.entity.soldier.EntityCampLeader;
import com.brirera.shincolle.entity.soldier.EntitySoldierMob;
import com.brirera.shincolle.handler.ConfigHandler;
import com.brirera.shincolle.utility.FactionHelper;
import com.brirera.shincolle.utility.SafeTick;
import com.brirera.shincolle.worldgen.road.SiteIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * 族長の戦死から弔い戦（準備期間・機体の出撃・帰還）までの流れ。
 */
public final class Avenge {
    /** 準備期間（15分） */
    public static final long PREP = 18000L;

    /** 弔い戦の標的を探す最大距離 */
    public static final int FROM = 2000;

    /**
     * Entity tag that marks what was summoned for the revenge fight; the load hook and home()
     * discard anything carrying it.
     */
    public static final String TAG = "sc_avenge";

    private Avenge() {}

    /**
     * Registers the death, load and tick hooks; each call adds another set of listeners, so it is
     * meant to run once at startup.
     */
    public static void init() {
        // 族長は一度では死なず瀕死になる。瀕死の間は無敵貫通のダメージでしか倒れない
        ServerLivingEntityEvents.ALLOW_DEATH.register((entity, source, amount) -> {
            // Anything that is not a camp leader, or is on the client, dies as normal.
            if (!(entity instanceof EntityCampLeader leader) || leader.level().isClientSide()) return true;
            // A wounded leader dies only to damage in the bypasses-invulnerability tag; any other
            // lethal hit leaves it at 1 health and cancels the death.
            if (leader.isWounded()) {
                if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return true;
                leader.setHealth(1f);
                return false;
            }
            // 侵攻を率いている族長だけが瀕死になる
            if (Invasion.leaderOf(leader) == null) return true;
            leader.wound();
            return false;
        });

        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            // Tagged summons are discarded as soon as they load, so any left in saved chunks never
            // come back into play.
            if (entity.entityTags().contains(TAG)) entity.discard();
        });

        ServerTickEvents.END_SERVER_TICK.register(s -> SafeTick.run("avenge", () -> {
            // Does the work only on ticks whose count mod 40 is 17 (17, 57, 97, ...), so each
            // player is checked about every two seconds.
            if (s.getTickCount() % 40 != 17) return;
            for (ServerPlayer player : s.getPlayerList().getPlayers()) tick(player);
        }));
    }

    /**
     * Handles one player's pass, in order: end of preparation, late arrival at the last will,
     * clearing stale state, then recalling summons.
     */
    private static void tick(ServerPlayer player) {
        if (Prologue.busy(player)) return;
        StoryData.Story st = StoryHelper.story(player);
        // Deadlines are stored as overworld game time, so they compare the same in any dimension
        // the player is in.
        long now = player.level().getServer().overworld().getGameTime();

        // 準備期間の終了
        if (st.avengeUntil > 0L && now >= st.avengeUntil) {
            // -1 means preparation is over but the fight has not started; it keeps active() true,
            // and because it is not positive this block does not fire again.
            st.avengeUntil = -1L;
            StoryHelper.markDirty(player);
            Notice.send(player, Component.translatable("chat.shincolle:avenge.title"),
                    Component.translatable("chat.shincolle:avenge.ready"), null, 0xFFD060);
            player.sendSystemMessage(
                    Component.translatable("chat.shincolle:avenge.ready").withStyle(ChatFormatting.GOLD));
        }

        // 遺言の任務で現地に着いたのに族長がもう居ない —— 標的があれば弔い戦の準備へ、無ければ次の任務へ
        StoryData.Mission lw = st.mission;
        // A missing leader counts as gone only when the player is in the mission's dimension,
        // within 24 blocks horizontally, and the entities of that chunk are loaded; otherwise an
        // unloaded leader would look dead.
        if (lw.active() && lw.extra.getBooleanOr("LastWill", false)
                && player.level().dimension().identifier().toString().equals(lw.dim)
                && Math.hypot(player.getX() - lw.x, player.getZ() - lw.z) < 24.0
                && player.level().areEntitiesLoaded(net.minecraft.world.level.ChunkPos.pack(
                        new BlockPos(lw.x, lw.y, lw.z)))) {
            Entity fallen = player.level()
                    .getEntity(UUID.fromString(lw.extra.getStringOr("Leader", "00000000-0000-0000-0000-000000000000")));
            if (fallen == null || !fallen.isAlive()) {
                // The target must be read before st.mission is replaced, because it is stored
                // inside the last-will mission's extra data.
                StoryData.Mission target = lw.extra.contains("Target")
                        ? StoryData.Mission.load(lw.extra.getCompoundOrEmpty("Target")) : null;
                st.mission = new StoryData.Mission();
                StoryHelper.markDirty(player);
                StoryHelper.sync(player);
                player.sendSystemMessage(
                        Component.translatable("chat.shincolle:avenge.late").withStyle(ChatFormatting.GRAY));
                // With a known enemy target the revenge order is pinned straight away; without one
                // the campaign moves on to a new mission.
                if (target != null) start(player, target);
                else Campaign.renew(player);
            }
        }

        // 弔い戦の最中か
        boolean fighting = st.mission.active() && st.mission.type == 3
                && st.mission.extra.getBooleanOr("Avenge", false);

        // 弔い戦でも命令待ちでもなければ準備状態を解く
        if (st.avengeUntil != 0L && !fighting && !waiting(st)) {
            // Resets both a running deadline and the -1 ready marker once the player is neither
            // fighting nor holding a pinned revenge order, so active() turns false.
            st.avengeUntil = 0L;
            StoryHelper.markDirty(player);
        }

        // 戦っていなければ機体と呼び出した者を帰す
        if (!fighting) home(player);
    }

    /** 弔い戦の命令がピン留めされて待っているか */
    private static boolean waiting(StoryData.Story st) {
        // Op 11 is the value start() passes to Campaign.pin, so a pinned entry with that op means
        // the revenge order is still waiting to be taken.
        for (int i = 0; i < st.pinned.size(); i++)
            if (st.pinned.getCompoundOrEmpty(i).getIntOr("Op", -1) == 11) return true;
        return false;
    }

    /** 弔い戦の準備中・準備済みか */
    public static boolean active(ServerPlayer player) {
        // True both during preparation and after it (-1), until tick() or won() sets it back to 0.
        return StoryHelper.story(player).avengeUntil != 0L;
    }

    /**
     * 侵攻を率いた族長が倒れた —— 任務は失敗し、族長の遺言を聞く任務に切り替わる。
     */
    public static void leaderFell(ServerPlayer player, StoryData.Mission mission, ServerLevel level,
                                   EntityCampLeader leader) {
        // Called when a leader that led the player's invasion falls; it fails that mission,
        // applies penalties, and replaces the mission with a last-will mission.
        MinecraftServer server = level.getServer();
        StoryData.Story st = StoryHelper.story(player);
        long now = server.overworld().getGameTime();
        // Kind defaults to "camp"; it drives the wreck and is carried through to the last-will
        // mission.
        String kind = mission.extra.getStringOr("Kind", "camp");

        // 設定で有効なら拠点を廃墟にする
        if (ConfigHandler.invasionWreck) {
            Wreck.start(level, new BlockPos(mission.x, mission.y, mission.z), kind);
        }

        Component where = StoryHelper.text(mission.place);
        Invasion.retreat(player, mission, level);

        Component who = leader.getDisplayName();
        Component dead = Component.translatable("chat.shincolle:avenge.fell", who, where);
        Notice.send(player, Component.translatable("chat.shincolle:avenge.lost"), dead, leader, 0xFF4040);
        player.sendSystemMessage(dead.copy().withStyle(ChatFormatting.DARK_RED));
        player.sendSystemMessage(Component
                .translatable("chat.shincolle:story.failed", StoryHelper.title(mission))
                .withStyle(ChatFormatting.RED));

        // 失敗の代償：所属陣営なら功績、信頼、拠点の休止
        if (FactionHelper.faction(player) == mission.faction)
            FactionHelper.loseMerit(player, Math.max(10, mission.merit / 2));
        // The faction is clamped to 0 or 1 to index trust; the loss is half the mission trust, at
        // least 2, and trust never goes below 0 (trust 5 with a 10-trust mission gives 0).
        int f = Math.max(0, Math.min(1, mission.faction));
        st.trust[f] = Math.max(0, st.trust[f] - Math.max(2, mission.trust / 2));
        // The site rests for 72000 ticks after now, which is one real hour at 20 ticks per second.
        SiteState.get(server).rest(mission.x, mission.z, now + 72000L);

        // 倒れた族長のもとへ向かう遺言の任務
        StoryData.Mission lw = new StoryData.Mission();
        // The mission points at where the leader lies, not at the camp; the camp's coordinates go
        // into PlaceX/Y/Z so afterWill can aim the follow-up orders at them.
        lw.type = 1;
        lw.faction = mission.faction;
        lw.x = leader.getBlockX();
        lw.y = leader.getBlockY();
        lw.z = leader.getBlockZ();
        lw.dim = mission.dim;
        lw.place = mission.place;
        lw.giver = StoryHelper.json(who);
        lw.extra.putBoolean("LastWill", true);
        lw.extra.putInt("PlaceX", mission.x);
        lw.extra.putInt("PlaceY", mission.y);
        lw.extra.putInt("PlaceZ", mission.z);
        lw.extra.putString("PlaceTo", mission.extra.getStringOr("PlaceTo", mission.place));
        // The UUID string under "Leader" is what tick() and lastWill compare against; Npc and
        // NpcId carry the same leader in other forms.
        lw.extra.putString("Leader", leader.getUUID().toString());
        lw.extra.store("Npc", UUIDUtil.CODEC, leader.getUUID());
        lw.extra.putInt("NpcId", leader.getId());
        lw.extra.putString("Kind", kind);
        st.mission = lw;
        st.warAt = now;
        StoryHelper.markDirty(player);
        StoryHelper.sync(player);
        Invasion.calm(player);

        // 弔い戦の標的は敵の拠点が見つかり次第付ける（城塞・都市を優先）
        BlockPos site = new BlockPos(mission.x, mission.y, mission.z);
        // Enemy is the other of two factions, 0 or 1.
        int enemy = 1 - mission.faction;
        int tier = Math.max(1, StoryHelper.tier(player));
        // The callback can run later, once the enemy sites around the camp are known, so it
        // rereads the live mission rather than trusting lw.
        StoryHelper.whenKnown(server, site, enemy, FROM, reach -> {
            StoryData.Mission cur = StoryHelper.story(player).mission;
            // It drops the result if the player has left, or if the current mission is no longer a
            // last will (for example, it was already resolved).
            if (player.isRemoved() || !cur.extra.getBooleanOr("LastWill", false)) return;
            // The search radius is clamped between 151 and FROM: a reach of 80 becomes 151 and a
            // reach of 5000 becomes 2000, so it always exceeds the 150.0 passed beside it.
            int of = Math.max(151, Math.min(FROM, reach));
            // Citadels and cities are tried first; otherwise any site kind except weapons is
            // accepted, and with neither there is no target.
            SiteIndex.Site target = StoryHelper.site(server.overworld(), site, enemy, 150.0, of,
                    k -> "citadel".equals(k) || "city".equals(k));
            if (target == null) target = StoryHelper.site(server.overworld(), site, enemy, 150.0, of,
                    k -> !"weapons".equals(k));
            if (target == null) return;
            // The revenge order is stored, not assigned, so tick(), lastWill and afterWill can
            // load it later from "Target".
            cur.extra.put("Target", order(target, mission.faction, tier).save());
            StoryHelper.markDirty(player);
        });
    }

    /**
     * 弔い戦の命令を組む。報酬は標的の格で決まる
     */
    static StoryData.Mission order(SiteIndex.Site target, int faction, int tier) {
        // Builds a type 3 order flagged Avenge; tick() treats an active type 3 order with that
        // flag as the fight in progress.
        StoryData.Mission order = new StoryData.Mission();
        order.type = 3;
        order.faction = faction;
        StoryHelper.aim(order, target);
        String kind = StoryHelper.kindOf(target);
        // The site tier is clamped to 1..4; tier 1 gives 34 emeralds, 80 merit and 260 exp, and
        // tier 4 gives 64, 140 and 440.
        int k = Math.max(1, Math.min(4, StoryHelper.kindTier(kind)));
        // The giver key ends in 0 or 1 according to the clamped faction.
        order.giver = StoryHelper.json(Component.translatable("story.shincolle.giver.hq."
                + Math.max(0, Math.min(1, faction))));
        order.emeralds = 24 + 10 * k;
        order.merit = 60 + 20 * k;
        order.exp = 200 + 60 * k;
        order.trust = 20;
        order.high = true;
        order.extra.putInt("Tier", tier);
        order.extra.putString("Kind", kind);
        order.extra.putBoolean("Avenge", true);
        return order;
    }

    /**
     * 倒れた族長に話しかけた —— 遺言の任務の相手なら遺言を聞き、選択肢を出す
     */
    public static void lastWill(ServerPlayer player, EntitySoldierMob leader) {
        // Entry point when the player talks to a fallen leader; only the leader named in the
        // active last-will mission gets the full dialog.
        StoryData.Story st = StoryHelper.story(player);
        StoryData.Mission lw = st.mission;
        // 遺言の任務の族長でなければ弱った声だけ
        if (!lw.active() || !lw.extra.getBooleanOr("LastWill", false)
                || !leader.getUUID().toString().equals(lw.extra.getStringOr("Leader", ""))) {
            say(player, leader, Component.translatable("chat.shincolle:avenge.weak"));
            return;
        }
        StoryData.Mission target = lw.extra.contains("Target")
                ? StoryData.Mission.load(lw.extra.getCompoundOrEmpty("Target")) : null;

        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("talk.shincolle:wounded.0"));
        lines.add(target != null
                ? Component.translatable("talk.shincolle:wounded.1", StoryHelper.text(target.place))
                : Component.translatable("talk.shincolle:wounded.1b"));
        lines.add(Component.translatable("talk.shincolle:wounded.2", StoryHelper.text(lw.place)));
        // 瀕死か無事かは UUID から一度だけ決める（4 分の 3 が瀕死）
        if (!lw.extra.contains("Dying"))
        {
            // Decided once from the UUID's low bits mod 4: remainders 1 to 3 mean dying, 0 means
            // surviving. It is stored so that later talks repeat the same outcome.
            lw.extra.putBoolean("Dying", java.lang.Math.floorMod(leader.getUUID().getLeastSignificantBits(), 4L) != 0L);
            StoryHelper.markDirty(player);
        }
        // Defaults to dying if the flag is somehow absent, matching afterWill's default.
        if (lw.extra.getBooleanOr("Dying", true))
        {
            // floorMod keeps the index in 0..2 even for a negative high half of the UUID.
            int m = (int) java.lang.Math.floorMod(leader.getUUID().getMostSignificantBits(), 3L); // 思い出は UUID で 3 通りから選ぶ
            lines.add(Component.translatable("talk.shincolle:dying.memory." + m));
            lines.add(Component.translatable("talk.shincolle:dying.last"));
        }
        else
        {
            lines.add(Component.translatable("talk.shincolle:wounded.3"));
        }

        List<Talk.Choice> choices = new ArrayList<>();
        choices.add(Talk.choice("recover", "talk.shincolle:wounded.recover"));
        choices.add(Talk.choice("peace", "talk.shincolle:wounded.peace"));
        choices.add(Talk.choice("report", "talk.shincolle:wounded.report"));
        // The avenge choice appears only once the asynchronous target search has stored a target.
        if (target != null) choices.add(Talk.choice("avenge", "talk.shincolle:wounded.avenge"));
        Talk.open(player, leader, leader.getDisplayName(), lines, choices,
                (pl, id) -> afterWill(pl, leader, id));
    }

    /** 遺言の選択の結果 —— 族長を看取るか見送り、選んだ次の任務へ進む */
    private static void afterWill(ServerPlayer player, EntitySoldierMob leader, String id) {
        // "close" means the dialog was dismissed without a choice; the mission stays, so the
        // player can talk to the leader again.
        if ("close".equals(id)) return;
        StoryData.Story st = StoryHelper.story(player);
        StoryData.Mission lw = st.mission;
        // The mission may have changed while the dialog was open, so the last-will check is
        // repeated.
        if (!lw.active() || !lw.extra.getBooleanOr("LastWill", false)) return;
        StoryData.Mission target = lw.extra.contains("Target")
                ? StoryData.Mission.load(lw.extra.getCompoundOrEmpty("Target")) : null;
        // 弔い戦の命令に族長の名を残す
        if (target != null)
            target.extra.putString("Fallen", StoryHelper.json(leader.getDisplayName()));
        // 失われた拠点を指す任務（報告・再建の元になる）
        StoryData.Mission order = new StoryData.Mission();
        // The follow-up order aims at the lost camp from PlaceX/Y/Z, falling back to the leader's
        // position when those keys are missing.
        order.type = 4;
        order.faction = lw.faction;
        order.x = lw.extra.getIntOr("PlaceX", lw.x);
        order.y = lw.extra.getIntOr("PlaceY", lw.y);
        order.z = lw.extra.getIntOr("PlaceZ", lw.z);
        order.dim = lw.dim;
        order.place = lw.place;
        order.giver = lw.giver;
        order.extra.putString("PlaceTo", lw.extra.getStringOr("PlaceTo", lw.place));

        // 瀕死なら魂と鐘で看取り、無事なら光の柱で退去させる
        boolean dying = lw.extra.getBooleanOr("Dying", true);
        // Effects and removal happen only if the leader is still present in a server level; the
        // keepsakes below are given either way.
        if (leader.isAlive() && leader.level() instanceof ServerLevel lvl) {
            if (dying)
            {
                lvl.sendParticles(net.minecraft.core.particles.ParticleTypes.SOUL, leader.getX(), leader.getY() + 0.4,
                        leader.getZ(), 14, 0.4, 0.3, 0.4, 0.02);
                lvl.sendParticles(net.minecraft.core.particles.ParticleTypes.SMOKE, leader.getX(), leader.getY() + 0.3,
                        leader.getZ(), 10, 0.4, 0.2, 0.4, 0.01);
                lvl.playSound(null, leader.getX(), leader.getY(), leader.getZ(),
                        net.minecraft.sounds.SoundEvents.BELL_RESONATE,
                        net.minecraft.sounds.SoundSource.NEUTRAL, 0.8F, 0.6F);
            }
            else
            {
                com.brirera.shincolle.utility.OriginalsHelper.lightBeam(lvl, leader.getX(), leader.getY(), leader.getZ(),
                        false);
                lvl.sendParticles(net.minecraft.core.particles.ParticleTypes.HEART, leader.getX(), leader.getY() + 0.5,
                        leader.getZ(), 8, 0.4, 0.3, 0.4, 0.04);
            }
            leader.discard();
        }
        // 遺品
        give(player, new ItemStack(com.brirera.shincolle.init.ModItems.CommanderLog));
        give(player, new ItemStack(net.minecraft.world.item.Items.EMERALD, 12));
        if (dying)
        {
            Notice.send(player, Component.translatable("chat.shincolle:avenge.died.title"),
                    Component.translatable("chat.shincolle:avenge.died", leader.getDisplayName()), null, 0x9090A0);
            player.sendSystemMessage(Component.translatable("chat.shincolle:avenge.died", leader.getDisplayName())
                    .withStyle(ChatFormatting.DARK_GRAY));
        } else {
        player.sendSystemMessage(Component.translatable("chat.shincolle:avenge.evacuated", leader.getDisplayName()).withStyle(ChatFormatting.GRAY));
        }

        // The last will is cleared before the next mission is chosen, which also leaves the report
        // callback seeing no active mission.
        st.mission = new StoryData.Mission();
        StoryHelper.markDirty(player);
        StoryHelper.sync(player);

        if ("report".equals(id))
        {
            // 本部の位置が分かり次第、報告の任務を出す
            StoryHelper.whenKnown(player.level().getServer(), new BlockPos(order.x, order.y, order.z), order.faction, 5000.0, true, reach -> {
                if (player.isRemoved() || StoryHelper.story(player).mission.active()) return;
                StoryData.Mission rep = Captains.debriefOrder(player, order, target);
                // With no captain to report to, the player is told so and the campaign moves on to
                // a new mission.
                if (rep != null) StoryHelper.assign(player, rep);
                else
                {
                    player.sendSystemMessage(Component.translatable("chat.shincolle:captain.nocaptain").withStyle(ChatFormatting.GRAY));
                    Campaign.renew(player);
                }
            });
        }
        else
        {
            // Every other choice (recover, peace, avenge) goes to Captains.next with both the
            // revenge target and the rebuild order.
            Captains.next(player, id, lw.faction, target, Captains.rebuildOrder(order));
        }
    }

    /** 弔い戦の命令を受けた —— 準備期間に入る */
    public static void start(ServerPlayer player, StoryData.Mission target) {
        StoryData.Story st = StoryHelper.story(player);
        long now = player.level().getServer().overworld().getGameTime();
        target.extra.putBoolean("Avenge", true);
        // PREP is 18000 ticks, 15 minutes at 20 ticks per second; the messages show PREP / 20 / 60
        // = 15.
        st.avengeUntil = now + PREP;
        st.avengeX = target.x;
        st.avengeZ = target.z;
        // 準備期間中は平穏を保ち、次の戦も始まらない
        st.calmUntil = Math.max(st.calmUntil, st.avengeUntil);
        st.warAt = Math.max(st.warAt, st.avengeUntil);
        // Op 11 is what waiting() looks for, which keeps the preparation state alive until the
        // order is taken.
        Campaign.pin(player, 11, target);

        Notice.send(player, Component.translatable("chat.shincolle:avenge.title"),
                Component.translatable("chat.shincolle:avenge.prep", PREP / 20 / 60), null, 0xFFD060);
        player.sendSystemMessage(Component.translatable("chat.shincolle:avenge.prep", PREP / 20 / 60)
                .withStyle(ChatFormatting.GOLD));
        // 機体が無ければ、拠点の有無に応じて建造を促す
        if (!Hangar.ready(player))
            player.sendSystemMessage(Component.translatable(
                            Home.built(player) ? "chat.shincolle:avenge.build" : "chat.shincolle:avenge.buildbase")
                    .withStyle(ChatFormatting.YELLOW));
        StoryHelper.markDirty(player);
        StoryHelper.sync(player);
    }

    /**
     * 弔い戦が始まった —— 機体をプレイヤーの近くに呼び出す
     */
    public static void begins(ServerPlayer player, StoryData.Mission mission, ServerLevel level) {
        // Without a ready machine the fight goes on without one; the player is only told.
        if (!Hangar.ready(player)) {
            player.sendSystemMessage(Component.translatable("chat.shincolle:avenge.nomachine").withStyle(ChatFormatting.GRAY));
            return;
        }
        // 近くの地面を探し、無ければプレイヤーの足元に出す
        BlockPos ground = Battle.ground(level, player.getX(), player.getZ(), player.getBlockY(), 8.0, 16.0, 24, player);
        // Falls back to the player's own block when no nearby ground is found.
        BlockPos at = ground != null ? ground : player.blockPosition();
        EntityBoss machine = Hangar.bringToFight(player, level, Vec3.atBottomCenterOf(at));
        // If the hangar returns no machine, nothing is announced.
        if (machine == null) return;

        Component msg = Component.translatable("chat.shincolle:avenge.machine", machine.getType().getDescription());
        Notice.send(player, Component.translatable("chat.shincolle:avenge.title"), msg, machine, 0x60C0FF);
        player.sendSystemMessage(msg.copy().withStyle(ChatFormatting.AQUA));
    }

    /** 弔い戦に勝った —— 功績を与え、機体と呼び出した者を帰す */
    public static void won(ServerPlayer player, StoryData.Mission mission) {
        StoryData.Story st = StoryHelper.story(player);
        // Clearing the deadline ends the revenge state at once, before the next tick pass.
        st.avengeUntil = 0L;
        StoryHelper.markDirty(player);
        FactionHelper.addMerit(player, 40);

        Component msg = Component.translatable("chat.shincolle:avenge.done", StoryHelper.text(mission.place));
        Notice.send(player, Component.translatable("chat.shincolle:avenge.title"), msg, null, 0xFFD060);
        player.sendSystemMessage(msg.copy().withStyle(ChatFormatting.GOLD));
        home(player);

        // The aide is credited with the fallen leader's name when afterWill stored it, and with
        // the mission's place otherwise.
        Settlement.met(player, "aide", mission.faction,
                mission.extra.contains("Fallen") ? StoryHelper.text(mission.extra.getStringOr("Fallen", ""))
                        : StoryHelper.text(mission.place),
                100);
    }

    /** 機体を戻し、周囲の弔い戦用の者（TAG 付き）も帰す */
    private static void home(ServerPlayer player) {
        // Called on each tick pass when no fight is running and on victory; it removes tagged
        // entities within 200 blocks horizontally and 100 vertically of the player.
        Hangar.sendBack(player);
        ServerLevel level = player.level();
        for (Entity e : level.getEntities((Entity) null, player.getBoundingBox().inflate(200, 100, 200),
                x -> x.entityTags().contains(TAG))) {
            com.brirera.shincolle.utility.OriginalsHelper.lightBeam(level, e.getX(), e.getY(), e.getZ(), false);
            e.discard();
        }
    }

    private static void say(ServerPlayer player, Entity who, Component line) {
        player.sendSystemMessage(Component.translatable("chat.shincolle:guide.say", who.getDisplayName(), line)
                .withStyle(ChatFormatting.WHITE));
    }

    private static void give(ServerPlayer player, ItemStack stack) {
        // The inventory's add returns false when the stack does not fit entirely; the rest is then
        // dropped at the player.
        if (!player.getInventory().add(stack)) LegacyEntities.drop(player, stack);
    }
}
