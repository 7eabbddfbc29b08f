/*
 * Carries the commander panel between client and server. An OPEN request makes the server answer
 * with a snapshot, and an ACTION packet applies one panel command and then answers with a fresh
 * snapshot. send, ask and refresh push snapshots on demand and differ only in an extra Ask or
 * Refresh flag. Every snapshot is one CompoundTag that build puts together from the player's
 * capability, faction, originals, raid, home plot, story and quest state. Both receivers do their
 * work inside server.execute, so that state is read and changed on the server thread.
 */
package com.brirera.shincolle.network;

import com.brirera.shincolle.capability.CapaTeitoku;
import com.brirera.shincolle.capability.FactionData;
import com.brirera.shincolle.capability.OriginalsData;
import com.brirera.shincolle.capability.RaidData;
import com.brirera.shincolle.capability.SoldierData;
import com.brirera.shincolle.compat.LegacyEffects;
import com.brirera.shincolle.compat.net.PacketByteBufs;
import com.brirera.shincolle.compat.net.ServerPlayNetworking;
import com.brirera.shincolle.handler.ConfigHandler;
import com.brirera.shincolle.npc.QuestData;
import com.brirera.shincolle.npc.QuestHelper;
import com.brirera.shincolle.story.Advisor;
import com.brirera.shincolle.story.Barracks;
import com.brirera.shincolle.story.Bond;
import com.brirera.shincolle.story.Campaign;
import com.brirera.shincolle.story.Home;
import com.brirera.shincolle.story.NextStep;
import com.brirera.shincolle.story.Power;
import com.brirera.shincolle.story.Projects;
import com.brirera.shincolle.story.Prologue;
import com.brirera.shincolle.story.Settlement;
import com.brirera.shincolle.story.StoryData;
import com.brirera.shincolle.story.StoryHelper;
import com.brirera.shincolle.story.Transport;
import com.brirera.shincolle.utility.CommanderHelper;
import com.brirera.shincolle.utility.FactionHelper;
import com.brirera.shincolle.utility.OriginalsHelper;
import com.brirera.shincolle.utility.RaidHelper;

import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * 指挥官画面同步。
 *   C->S PANEL_OPEN    无载荷，请求画面数据
 *   S->C PANEL_DATA    完整状态快照
 *   C->S PANEL_ACTION  (int action, int arg)
 *                      action=1 加入阵营，arg = 阵营
 *                      action=2 脱离阵营
 *                      action=3 撤销指令
 *                      action=4 放弃委托，arg = 槽位
 *                      action=5 召唤运输
 *                      action=6 接受作战，arg = 作战
 *                      action=7 就地建基地
 *                      action=8 返回母港
 *                      action=9 向上级请求指令
 */
public final class CommanderPanelPackets {

    public static final Identifier OPEN = Identifier.fromNamespaceAndPath("shincolle", "panel_open");
    public static final Identifier DATA = Identifier.fromNamespaceAndPath("shincolle", "panel_data");
    public static final Identifier ACTION = Identifier.fromNamespaceAndPath("shincolle", "panel_action");

    /**
     * Action codes, sent as the first VarInt of an ACTION payload. A code outside 1 to 9 matches
     * no branch and only triggers a resend.
     */
    public static final int ACT_JOIN = 1;
    public static final int ACT_DESERT = 2;
    public static final int ACT_DROP_ORDER = 3;
    public static final int ACT_DROP_CONTRACT = 4;
    public static final int ACT_TRANSPORT = 5;
    public static final int ACT_OPERATION = 6;
    public static final int ACT_BASE_HERE = 7;
    public static final int ACT_FLY_HOME = 8;
    public static final int ACT_ASK_ORDER = 9;

    private CommanderPanelPackets() {}

    /** 注册服务端接收器 */
    public static void initServer() {
        // Opening the panel sends a snapshot first. Then, for a player with a faction standing in
        // the overworld, the player's block position is recorded as a known hall for that faction.
        ServerPlayNetworking.registerGlobalReceiver(OPEN, (server, player, handler, buf, sender) ->
                server.execute(() -> {
                    CommanderPanelPackets.send(player);
                    // 圣骸所只在主世界登记
                    int faction = FactionHelper.faction(player);
                    if (faction != FactionHelper.NONE && player.level() == server.overworld()) {
                        OriginalsHelper.knowHall(server, player.blockPosition(), faction);
                    }
                }));
        ServerPlayNetworking.registerGlobalReceiver(ACTION, (server, player, handler, buf, sender) -> {
            // Both VarInts are read here, outside the queued task, so the lambda captures plain
            // ints rather than the buffer. arg is read even for actions that ignore it.
            int action = buf.readVarInt();
            int arg = buf.readVarInt();
            server.execute(() -> {
                // Faction is read once per action and gates join, desert and ask. For example, a
                // join with arg ABYSSAL from a player already in a faction changes nothing and
                // only resends.
                int faction = FactionHelper.faction(player);
                // Joining needs no current faction and an arg that is exactly ABYSSAL or KANMUSU.
                // Any other arg value is ignored.
                if (action == ACT_JOIN && faction == FactionHelper.NONE && (arg == FactionHelper.ABYSSAL || arg == FactionHelper.KANMUSU)) {
                    // 有应答在等便算作答，没有才直接入籍
                    if (!Prologue.choose(player, arg)) {
                        FactionHelper.join(player, arg);
                    }
                } else if (action == ACT_DESERT && faction != FactionHelper.NONE) {
                    FactionHelper.desert(player);
                } else if (action == ACT_DROP_ORDER) {
                    StoryHelper.cancel(player, true);
                } else if (action == ACT_DROP_CONTRACT) {
                    // The slot index goes straight to QuestHelper.abandon, which decides how it is
                    // read.
                    QuestHelper.abandon(player, arg);
                } else if (action == ACT_TRANSPORT) {
                    Transport.call(player);
                } else if (action == ACT_OPERATION) {
                    Campaign.accept(player, arg);
                } else if (action == ACT_BASE_HERE) {
                    Home.here(player);
                } else if (action == ACT_FLY_HOME) {
                    Transport.home(player);
                } else if (action == ACT_ASK_ORDER && faction != FactionHelper.NONE
                        && !StoryHelper.story(player).mission.active()) {
                    // 已有指令时不再请求
                    NextStep.toLeader(player);
                }
                // A snapshot follows every action, ignored ones included, so the panel shows the
                // state the server actually holds after the command.
                send(player);
            });
        });
    }

    /**
     * Plain snapshot push. build reads server-side data, and both receivers call this from inside
     * server.execute.
     */
    public static void send(ServerPlayer p) {
        FriendlyByteBuf buf = PacketByteBufs.create();
        buf.writeNbt(build(p));
        ServerPlayNetworking.send(p, DATA, buf);
    }

    /**
     * Same snapshot with Ask set to true, so the client can tell this push apart from send and
     * refresh.
     */
    public static void ask(ServerPlayer p) {
        CompoundTag t = build(p);
        t.putBoolean("Ask", true);
        FriendlyByteBuf buf = PacketByteBufs.create();
        buf.writeNbt(t);
        ServerPlayNetworking.send(p, DATA, buf);
    }

    /** 不开画面的刷新 */
    public static void refresh(ServerPlayer p) {
        CompoundTag t = build(p);
        t.putBoolean("Refresh", true);
        FriendlyByteBuf buf = PacketByteBufs.create();
        buf.writeNbt(t);
        ServerPlayNetworking.send(p, DATA, buf);
    }

    /**
     * Builds the full snapshot. Some keys appear only in certain states: Base and RaidMin only
     * with a raid base, Works and Residents only with a built plot, RaidWave only during a raid,
     * and Order only with an active mission.
     */
    public static CompoundTag build(ServerPlayer p) {
        MinecraftServer server = p.level().getServer();
        CompoundTag t = new CompoundTag();
        CapaTeitoku cap = CapaTeitoku.getTeitokuCapability(p);

        // A missing capability falls back to level 1 with 0 exp, so Level, Exp and ExpNext are
        // always present.
        int level = cap == null ? 1 : cap.getCommanderLevel();
        t.putInt("Level", level);
        t.putInt("Power", Power.of(p));
        t.putInt("MaxLevel", ConfigHandler.commanderMaxLevel);
        t.putInt("Exp", cap == null ? 0 : cap.getCommanderExp());
        t.putInt("ExpNext", CommanderHelper.expToNext(level));

        // Each bonus is the configured value scaled by the level fraction. For example, with
        // commanderBonus[0] at 20 and a fraction of 0.5, BonusHp is 10. The config array must hold
        // at least four entries.
        double f = CommanderHelper.bonusFraction(level);
        double[] b = ConfigHandler.commanderBonus;
        t.putFloat("BonusHp", (float) (b[0] * f));
        t.putFloat("BonusDmg", (float) (b[1] * f));
        t.putFloat("BonusArmor", (float) (b[2] * f));
        t.putFloat("BonusSpeed", (float) (b[3] * f));

        t.putInt("Soldiers", SoldierData.get(server).countActive(p.getUUID()));
        t.putInt("SoldierCap", CommanderHelper.soldierCap(p));

        // The entry is dereferenced without a null check, so this relies on FactionData returning
        // a record for every player.
        FactionData.Admiral a = FactionData.get(server).get(p.getUUID());
        int rank = FactionHelper.rank(a.merit);
        t.putInt("Faction", a.faction);
        t.putLong("RejoinMin", FactionHelper.rejoinMinutes(p));
        t.putInt("Deserted", a.deserted);
        t.putInt("RejoinMinutes", ConfigHandler.desertRejoinMinutes);
        t.putInt("Merit", a.merit);
        t.putInt("Rank", rank);
        // RankFrom is the merit threshold of the current rank, and RankNext is that of the next
        // rank. For example, with five thresholds and rank 4, RankNext is -1.
        t.putInt("RankFrom", FactionHelper.RANK_MERIT[rank]);
        t.putInt("RankNext", rank + 1 < FactionHelper.RANK_MERIT.length ? FactionHelper.RANK_MERIT[rank + 1] : -1);

        // 本人名下未解放的原型舰
        ListTag ori = new ListTag();
        // Overworld game time, in ticks, is the one clock for both the originals' return timers
        // and the raid timer below.
        long now = server.overworld().getGameTime();
        for (Map.Entry<Integer, OriginalsData.Entry> en : OriginalsData.get(server).entries().entrySet()) {
            OriginalsData.Entry e = en.getValue();
            // Only unreleased originals owned by this player are listed. A null owner never equals
            // the player's UUID, so such entries are skipped.
            if (e.released || !p.getUUID().equals(e.owner)) continue;
            CompoundTag o = new CompoundTag();
            o.putInt("Class", en.getKey());
            o.putBoolean("Fallen", e.fallen);
            // Remaining ticks become whole minutes at 1200 ticks each, rounded down and clamped at
            // 0. For example, 2500 ticks left gives 2, and an overdue return gives 0.
            o.putLong("ReturnMin", Math.max(0, (e.returnTick - now) / 1200));
            ori.add(o);
        }
        t.put("Originals", ori);
        t.putInt("OriginalsMax", ConfigHandler.originalsPerPlayer);

        RaidData.Base base = RaidData.get(server).get(p.getUUID());
        // HasBase is always written, so the client can test it before reading Base and RaidMin.
        t.putBoolean("HasBase", base != null);
        if (base != null) {
            t.putLong("Base", base.pos.asLong());
            t.putLong("RaidMin", Math.max(0, (base.nextRaid - now) / 1200));
        }

        // 母港整备与返港
        Home.Plot plot = Home.plot(p);
        // Without a plot, neither Plot nor FlyHome is written.
        if (plot != null) {
            t.putInt("Plot", plot.stage);
            t.putInt("FlyHome", Transport.homeState(p));
            // Details follow only once the plot reaches the BUILT stage. Earlier stages send just
            // Plot and FlyHome.
            if (plot.stage == Home.BUILT) {
                t.putIntArray("Works", plot.works);
                t.putInt("BaseRank", Settlement.rankOf(plot));
                t.putInt("People", Settlement.people(plot));
                int[] next = Settlement.next(plot);
                // NextRank is left out whenever Settlement.next returns null.
                if (next != null) t.putIntArray("NextRank", next);
                ListTag res = new ListTag();
                for (int i = 0; i < plot.residents.size(); i++) {
                    // getCompoundOrEmpty turns a non-compound entry into an empty tag, whose name
                    // then falls back to ?.
                    CompoundTag r = plot.residents.getCompoundOrEmpty(i);
                    CompoundTag o = new CompoundTag();
                    o.putString("Name", r.getStringOr("Name", "?"));
                    o.putString("Who", Settlement.whoJson(r));
                    res.add(o);
                }
                t.put("Residents", res);
                t.putInt("ResidentsMax", Settlement.max());
                t.putInt("Machines", plot.machines);
                // Garrison packs four ints in order: guard count, barracks capacity, hungry count,
                // and 1 or 0 for whether a leader is set.
                t.putIntArray("Garrison", new int[]{plot.guards.size(), Barracks.capacity(plot),
                        plot.hungry, plot.leader != null ? 1 : 0});
                // 有工程请求时只发下一项工程编号
                Component req = Projects.request(plot);
                if (req != null) {
                    t.putInt("Request", Projects.next(plot.machines));
                }
                ListTag wait = new ListTag();
                // Waiting lists only the names of the player's story contacts, read from story
                // data rather than from the plot.
                ListTag contacts = StoryHelper.story(p).contacts;
                for (int i = 0; i < contacts.size(); i++) {
                    CompoundTag ct = contacts.getCompoundOrEmpty(i);
                    CompoundTag o = new CompoundTag();
                    o.putString("Name", ct.getStringOr("Name", "?"));
                    wait.add(o);
                }
                t.put("Waiting", wait);
            }
        }

        RaidHelper.Raid raid = RaidHelper.getRaid(p.getUUID());
        // Wave progress is sent only while RaidHelper has a raid on record for this player.
        // RaidMinLevel is always sent.
        if (raid != null) {
            t.putInt("RaidWave", raid.wave);
            t.putInt("RaidWaves", raid.waves);
        }
        t.putInt("RaidMinLevel", ConfigHandler.raidMinLevel);

        // missions writes its keys straight into t, so its key names share the snapshot's top
        // level.
        missions(p, t);
        t.put("Bond", Bond.panel(p));
        t.put("Campaign", Campaign.panel(p));
        // The advisor's suggestion travels as JSON text, like every other Component in the
        // snapshot.
        t.putString("Next", json(Advisor.next(p)));
        return t;
    }

    private static String json(Component c) {
        return LegacyEffects.toJson(c);
    }

    // 任务与日常合页读法
    private static void missions(ServerPlayer p, CompoundTag t) {
        StoryData.Story st = StoryHelper.story(p);
        int tier = StoryHelper.tier(p);
        int[] need = StoryHelper.TIER_DONE;
        t.putInt("Tier", tier);
        t.putInt("Done", st.done);
        // TierNext is the done count needed for the next tier, or -1 at the last entry of
        // TIER_DONE. For example, at tier 2 with four thresholds it is TIER_DONE[3].
        t.putInt("TierNext", tier + 1 < need.length ? need[tier + 1] : -1);
        // NotReady is only ever written as true, so a missing key means ready.
        if (!StoryHelper.ready(p)) t.putBoolean("NotReady", true);

        StoryData.Mission m = st.mission;
        if (m.active()) {
            CompoundTag o = new CompoundTag();
            o.putString("Title", json(StoryHelper.title(m)));
            o.putBoolean("Far", Transport.far(p, m));
            // 需要物品的指令附带物品与数量
            if ((m.type == 2 || m.type == 5) && !m.item.isEmpty()) {
                o.putString("Item", m.item);
                o.putInt("Count", m.count);
            }
            o.putString("Desc", json(StoryHelper.describe(m)));
            o.putString("Giver", m.giver);
            // SameDim compares the player's dimension id, as a string, with the one stored on the
            // mission.
            o.putBoolean("SameDim", p.level().dimension().identifier().toString().equals(m.dim));
            o.putInt("Dist", StoryHelper.distance(p, m));
            boolean battle = m.type == 3 || m.type == 4 || m.type == 8;
            // For battle types 3, 4 and 8, Left is sent only in stage 1, taken straight from the
            // mission's extra data.
            if (battle && m.extra.getIntOr("Stage", 0) == 1) o.putInt("Left", m.extra.getIntOr("Left", 0));
            if (m.type == 10 && m.extra.getBooleanOr("Built", false)) {
                // For type 10, once Built, Left is worked out as Need minus Prog, clamped at 0.
                // For example, Need 5 with Prog 7 gives 0.
                o.putInt("Left", Math.max(0, m.extra.getIntOr("Need", 0) - m.extra.getIntOr("Prog", 0)));
            }
            // Prog is a percentage capped at 100 and sent only when both Need and Prog are
            // positive, so the division never hits zero. For example, Prog 3 of Need 8 gives 37 by
            // integer division. Types 8 and 10 are left out.
            if (m.extra.getIntOr("Need", 0) > 0 && m.extra.getIntOr("Prog", 0) > 0
                    && m.type != 8 && m.type != 10) {
                o.putInt("Prog", Math.min(100, m.extra.getIntOr("Prog", 0) * 100 / m.extra.getIntOr("Need", 0)));
            }
            o.putInt("Emeralds", m.emeralds);
            o.putInt("Merit", m.merit);
            o.putInt("Exp", m.exp);
            o.putInt("Deaths", m.deaths);
            // The death limit is a fixed 3 here rather than a config value, as is ContractsMax
            // below.
            o.putInt("MaxDeaths", 3);
            t.put("Order", o);
        }

        ListTag ctr = new ListTag();
        // Each active contract is sent with its title, progress text, done flag and faction.
        for (QuestData.Quest q : QuestHelper.book(p).active) {
            CompoundTag o = new CompoundTag();
            o.putString("Title", json(QuestHelper.title(q)));
            o.putString("Progress", json(QuestHelper.progress(p, q)));
            o.putBoolean("Done", QuestHelper.done(p, q));
            o.putInt("QFaction", q.faction);
            ctr.add(o);
        }
        t.put("Contracts", ctr);
        t.putInt("ContractsMax", 3);
    }
}
