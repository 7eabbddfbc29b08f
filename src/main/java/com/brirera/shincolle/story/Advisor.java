package com.brirera.shincolle.story;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Advisor — ideas, suggestions for what to do next, and who gives story orders.
 *
 *  Ideas read the story and the things already built, so they never
 *  suggest something already done; they are handed out turn by turn. */
public final class Advisor {

    private Advisor() {}

    /** Ideas are read on demand and their turn is kept in the story data: nothing to register. */
    public static void init() {}

    /** Leaders, captains and scientists give story orders. */
    public static boolean gives(net.minecraft.world.entity.Entity e) {
        return e instanceof com.brirera.shincolle.entity.soldier.EntityCampLeader
            || (e instanceof com.brirera.shincolle.entity.PlayableShipEntity s && s.isCaptain())
            || e instanceof com.brirera.shincolle.entity.soldier.EntityScientist;
    }

    /** Whether the entity belongs to the given faction. */
    public static boolean friendOf(net.minecraft.world.entity.Entity e, int faction) {
        return com.brirera.shincolle.npc.NpcDialog.factionOf(e) == faction;
    }

    /** The next idea in turn, or null when there is none. */
    public static Component next(ServerPlayer sp) {
        java.util.List<Component> l = all(sp);
        if (l.isEmpty()) return null;
        StoryData.Story s = StoryHelper.story(sp);
        // floorMod keeps the turn valid when the list shrinks. With turn 5 and 3 ideas, idea 2 is
        // shown and the turn is stored as 3.
        int i = java.lang.Math.floorMod(s.ideaTurn, l.size());
        s.ideaTurn = i + 1;
        // The stored turn is saved, so the rotation carries across sessions.
        StoryHelper.markDirty(sp);
        return l.get(i);
    }

    public static java.util.List<Component> all(ServerPlayer sp) {
        java.util.List<Component> l = new java.util.ArrayList<>();
        int level = com.brirera.shincolle.utility.CommanderHelper.getLevel(sp);
        Home.Plot plot = Home.plot(sp);
        // No base yet: suggest building one.
        if (plot == null && level >= 3) {
            l.add(Component.translatable("chat.shincolle:idea.base"));
        }
        // Works, residents, rank and project ideas appear only on a stage-3 plot.
        if (plot != null && plot.stage == Home.BUILT) {
            // Works not yet built.
            for (int k = 0; k < 6; k++) {
                // Any work at 0 or below counts as not built.
                if (plot.works[k] <= 0) l.add(Component.translatable("chat.shincolle:idea.work." + k));
            }
            StoryData.Story s = StoryHelper.story(sp);
            boolean room = plot.residents.size() < Settlement.max();
            // The waits idea needs at least one contact and a free resident place.
            if (!s.contacts.isEmpty() && room) {
                l.add(Component.translatable("chat.shincolle:idea.waits",
                    s.contacts.getCompoundOrEmpty(0).getStringOr("Name", "?"), s.contacts.size()));
            }
            if (Settlement.room(sp)) l.add(Component.translatable("chat.shincolle:idea.invite"));
            int[] next = Settlement.next(plot);
            if (next != null) {
                l.add(Component.translatable("chat.shincolle:idea.rank", Settlement.rankName(next[0]), Settlement.need(next)));
            }
            // At stage 3 the floodlight idea is always in the list.
            l.add(Component.translatable("chat.shincolle:idea.floodlight"));
            // A negative index means no project is pending.
            int k = Projects.next(plot.machines);
            if (k >= 0) l.add(Component.translatable("chat.shincolle:idea.project",
                Component.translatable("chat.shincolle:project.need." + k)));
        }
        if (com.brirera.shincolle.capability.SoldierData.get(sp.level().getServer())
                .countActive(sp.getUUID()) == 0) {
            l.add(Component.translatable("chat.shincolle:idea.fleet"));
        }
        if (Campaign.commands(sp)) l.add(Component.translatable("chat.shincolle:idea.table"));
        return l;
    }
}
