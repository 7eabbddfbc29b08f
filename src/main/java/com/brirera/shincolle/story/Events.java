/*
 * Forces a single story mechanic for a server player on demand, dispatching by event name to the
 * invasion, diplomacy, hangar, unrest, mark, settlement and home helpers, or editing the player's
 * story record directly. Any case can bail out with false before the confirmation chat message.
 * Cases that edit the story or home data themselves mark that data dirty afterwards.
 */
package com.brirera.shincolle.story;

import com.brirera.shincolle.entity.boss.EntityCrimsonHare;
import com.brirera.shincolle.entity.soldier.SoldierLook;
import com.brirera.shincolle.entity.soldier.SoldierNames;
import com.brirera.shincolle.handler.ConfigHandler;
import com.brirera.shincolle.init.ModEntity;
import com.brirera.shincolle.utility.FactionHelper;

import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * story test events.
 * each one forces one of the story mechanics for a player right away.
 */
public final class Events {

    /**
     * holds the same eighteen names the switch in trigger handles, so the two must be kept in step
     * when an event is added or removed.
     */
    public static final String[] NAMES = {"counter", "attack", "assault", "machine",
            "preempt", "calm", "treaty", "truce", "peaceend", "engineer", "machinedone",
            "rebel", "alliance", "mark", "nemesis", "resident", "visit", "leader"};

    private Events() {}

    /**
     * fire one event now. returns false if the name is unknown or the event can't apply here.
     * on success the player gets a chat message naming the event.
     */
    public static boolean trigger(ServerPlayer p, String name) {
        StoryData.Story s = StoryHelper.story(p);
        // time comes from the overworld clock, so every timestamp written below uses the same
        // clock whatever dimension the player is in.
        long now = p.level().getServer().overworld().getGameTime();
        switch (name) {
            case "counter" -> Invasion.forceNear(p, p.blockPosition(), 0, 600, false, 0);
            case "attack" -> Invasion.forceNear(p, p.blockPosition(), 1, 600, false, 0);
            case "assault" -> Invasion.forceNear(p, p.blockPosition(), 2, 900, false, 0);
            case "machine" -> Invasion.forceNear(p, p.blockPosition(), 0, 600, true, 0);
            case "treaty" -> Diplomacy.offer(p, 1);
            case "truce" -> {
                StoryData.Mission m = Diplomacy.truceOp(p, FactionHelper.faction(p));
                if (m == null) return false;
                // the current mission is replaced with a fresh one instead of going through
                // cancel, then the truce operation is assigned over it.
                s.mission = new StoryData.Mission();
                StoryHelper.assign(p, m);
            }
            case "engineer" -> {
                if (!Hangar.arrive(p)) return false;
            }
            case "machinedone" -> Hangar.finishNow(p);
            case "rebel" -> Unrest.rebellion(p);
            case "alliance" -> Unrest.alliance(p);
            case "mark" -> {
                // an active mission is cancelled first, then the order is placed at a tier of at
                // least 2, so a tier 0 or 1 player still gets tier 2.
                if (s.mission.active()) StoryHelper.cancel(p, false);
                if (!Mark.order(p, p, FactionHelper.faction(p), Math.max(2, StoryHelper.tier(p)))) return false;
            }
            case "nemesis" -> {
                // a nemesis is built only when none is stored; an existing one is kept and just
                // reset below.
                if (s.nemesis.isEmpty()) {
                    int f = FactionHelper.faction(p);
                    if (f == FactionHelper.NONE) return false;
                    // 1 - f flips the faction index, so a player of faction 0 gets a nemesis look
                    // and side of 1.
                    long look = SoldierLook.random(new java.util.Random(p.getRandom().nextLong()), 1 - f, 1);
                    CompoundTag n = new CompoundTag();
                    n.putString("Kind", "nemesis");
                    n.putString("Was", "traitor");
                    n.putLong("Look", look);
                    n.putInt("Side", 1 - f);
                    n.putString("Name", StoryHelper.json(Mark.title("nemesis", look)));
                    n.putInt("Faction", f);
                    s.nemesis = n;
                }
                // runs for both new and existing records, clearing the Out flag and stamping the
                // current time.
                s.nemesis.putBoolean("Out", false);
                s.nemesisAt = now;
                StoryHelper.markDirty(p);
            }
            case "resident" -> {
                int f = FactionHelper.faction(p);
                if (f == FactionHelper.NONE) return false;
                String[] kinds = {"defended", "protected", "aide", "apprentice", "informant", "supplied", "rebel"};
                // one of the seven kinds is picked uniformly; the switch below picks what is shown
                // as where the meeting happened.
                String kind = kinds[p.getRandom().nextInt(kinds.length)];
                Component where = switch (kind) {
                    case "apprentice" -> ModEntity.type(EntityCrimsonHare.class).getDescription();
                    case "aide", "informant" -> Component.literal(SoldierNames.get(
                            SoldierLook.random(new java.util.Random(p.getRandom().nextLong()),
                                    f, p.getRandom().nextInt(2))));
                    case "protected", "supplied" -> Component.translatable("dialog.shincolle:settle.village");
                    default -> Component.translatable("dialog.shincolle:settle.camp");
                };
                Settlement.met(p, kind, f, where, 100);
            }
            case "visit" -> {
                Home.Plot plot = Home.plot(p);
                // fails without a plot, when the plot is not built, or when a visitor is already
                // there.
                if (plot == null || plot.stage != Home.BUILT || plot.visitor != null) return false;
                Visits.owe(plot, 0, now);
                // the visit is set 40 ticks, two seconds, after now.
                plot.visitAt = now + 40;
                Home.HomeData.get(p.level().getServer()).setDirty();
            }
            case "leader" -> {
                Home.Plot plot = Home.plot(p);
                if (plot == null || plot.stage != Home.BUILT || plot.leader != null) return false;
                plot.leaderAt = now + 40;
                Home.HomeData.get(p.level().getServer()).setDirty();
            }
            case "peaceend" -> {
                // the end moves to now only when a peace is stored; with peaceUntil at 0 nothing
                // changes, but the data is still marked dirty.
                if (s.peaceUntil > 0) s.peaceUntil = now;
                StoryHelper.markDirty(p);
            }
            case "preempt" -> Invasion.threaten(p, false);
            case "calm" -> {
                s.calmUntil = 0;
                // 1200 ticks make a minute, so with 10 quiet minutes and now at 50000 warAt
                // becomes 38000; the floor of 1 stops it reaching zero or below early in a world.
                s.warAt = Math.max(1, now - ConfigHandler.invasionQuietMinutes * 1200L);
                StoryHelper.markDirty(p);
            }
            // unknown names fail here, before any chat message.
            default -> { return false; }
        }
        // reached only when the chosen case finished without returning false.
        p.sendSystemMessage(Component.translatable("chat.shincolle:commander.event", name)
                .withStyle(ChatFormatting.GRAY));
        return true;
    }
}
