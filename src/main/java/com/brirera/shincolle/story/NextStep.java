package com.brirera.shincolle.story;

import com.brirera.shincolle.compat.LegacyWorld;
import com.brirera.shincolle.utility.FactionHelper;
import com.brirera.shincolle.utility.SafeTick;
import com.brirera.shincolle.worldgen.road.SiteIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class NextStep
{
    private NextStep() {}
    /**
     * Maps a player UUID to the overworld game time when their prompt may open. Queuing again
     * replaces the earlier time.
     */
    private static final Map<UUID, Long> PENDING = new HashMap<>();
    /**
     * Icon ids stored in Story.goIcon by mark.
     */
    public static final int GO = 0, HOME = 10;

    // a mob held turned toward a marked spot; left[0] counts its remaining ticks
    private record Look(class_1308 who, double x, double z, int[] left, boolean hadNoAi) {}

    private static final List<Look> LOOKS = new ArrayList<>();

    /**
     * LOOK_TICKS is 100 ticks, about 5 seconds at 20 ticks per second. THERE is the horizontal
     * arrival radius in blocks.
     */
    private static final int LOOK_TICKS = 100, THERE = 16;

    public static void init()
    {
        ServerTickEvents.END_SERVER_TICK.register(server -> SafeTick.run("nextstep", () ->
        {
            // Held mobs are turned every tick; prompts and arrivals are only checked once per 20
            // ticks, below.
            if (!LOOKS.isEmpty())
            {
                look();
            }
            if (server.method_3780() % 20 != 9)
            {
                return;
            }
            if (!PENDING.isEmpty())
            {
                tick(server);
            }
            arrived(server);
        }));
    }

    // queue the "what next" prompt for 40 ticks from now
    static void after(final class_3222 p)
    {
        // Clearing first means a plain after overrides an earlier afterDropped. afterDropped
        // re-adds the flag only after calling this.
        DROPPED.remove(p.method_5667());
        // The overworld clock is used, which is the same one tick() compares against.
        PENDING.put(p.method_5667(),
                p.method_37908().method_8503().method_30002().method_8510() + 40L);
    }

    // same as after, but the prompt opens with the "dropped" greeting
    static void afterDropped(final class_3222 p)
    {
        after(p);
        DROPPED.add(p.method_5667());
    }
    private static final Set<UUID> DROPPED = new HashSet<>();

    private static void tick(final MinecraftServer server)
    {
        final long now = server.method_30002().method_8510();
        final Iterator<Map.Entry<UUID, Long>> it = PENDING.entrySet().iterator();
        while (it.hasNext())
        {
            final Map.Entry<UUID, Long> en = it.next();
            final class_3222 p = server.method_3760().method_14602(en.getKey());
            if (p == null)
            {
                // An offline player loses the queued prompt, but any DROPPED flag stays until the
                // next after or ask.
                it.remove();
                continue;
            }
            if (now < en.getValue())
            {
                continue;
            }
            // An active mission cancels the prompt instead of delaying it.
            if (StoryHelper.story(p).mission.active())
            {
                it.remove();
                continue;
            }
            final StoryData.Story st = StoryHelper.story(p);
            // Training below 12 that has not been asked about yet cancels the prompt.
            if (st.training < 12 && st.trainingAsked != st.training)
            {
                it.remove();
                continue;
            }
            if (Talk.busy(p) || p.field_7512 != p.field_7498 || !p.method_5805())
            {
                // wait until no talk or screen is open and the player is alive
                continue;
            }
            it.remove();
            ask(p);
        }
    }

    public static void ask(final class_3222 p)
    {
        // The removal returns true only once, so the "dropped" greeting is shown a single time.
        ask(p, DROPPED.remove(p.method_5667())
                ? "talk.shincolle:next.ask.dropped" : "talk.shincolle:next.ask");
    }

    private static void ask(final class_3222 p, final String first)
    {
        final class_1297 who = Bond.of(p);
        final class_2561 name = who != null ? who.method_5476()
                : class_2561.method_43471("talk.shincolle:training.fleet");

        // Order, idea and later are always offered. Later has no case below, so choosing it just
        // closes the talk.
        final List<Talk.Choice> c = new ArrayList<>();
        if (Training.next(p) != null)
        {
            c.add(Talk.choice("task", "talk.shincolle:next.task"));
        }
        if (BaseTasks.next(p) != null)
        {
            c.add(Talk.choice("base", "talk.shincolle:next.base"));
        }
        c.add(Talk.choice("order", "talk.shincolle:next.order"));
        if (Home.built(p))
        {
            c.add(Talk.choice("home", "talk.shincolle:next.home"));
        }
        c.add(Talk.choice("idea", "talk.shincolle:next.idea"));
        c.add(Talk.choice("later", "talk.shincolle:next.later"));

        Talk.open(p, who, name, List.of(class_2561.method_43471(first)), c, (sp, id) ->
        {
            switch (id)
            {
                case "task" -> Training.remindNow(sp);
                case "base" -> BaseTasks.remindNow(sp);
                case "order" -> toLeader(sp);
                case "home" -> home(sp);
                case "idea" -> Talk.open(sp, who, name, List.of(Advisor.next(sp)),
                        List.of(Talk.choice("back", "talk.shincolle:station.back")), (q, i) ->
                {
                    // going back reopens the menu with the "again" greeting
                    if ("back".equals(i))
                    {
                        ask(q, "talk.shincolle:next.ask.again");
                    }
                }, false);
            }
        }, false);
    }

    public static void home(final class_3222 p)
    {
        // A successful transport home ends here. Without a plot at stage 3 the method does nothing
        // and shows no message.
        if (Transport.homeState(p) == 1 && Transport.home(p))
        {
            return;
        }
        final Home.Plot plot = Home.plot(p);
        if (plot != null && plot.stage == 3)
        {
            // within 16 blocks of the plot in its dimension: just say so
            if (plot.dim.equals(p.method_37908().method_27983().shincolle$identifier().toString())
                    && p.method_24515().method_10262(plot.center()) < 16 * 16.0)
            {
                p.method_43496(class_2561.method_43471("chat.shincolle:next.athome")
                        .method_27692(class_124.field_1054));
                return;
            }
            mark(p, plot.center(), plot.dim, class_2561.method_43471("gui.shincolle:mark.home"), HOME);
            return;
        }
    }

    public static void toLeader(final class_3222 p)
    {
        final int faction = FactionHelper.faction(p);
        // -1 means the player has no faction; nothing is shown.
        if (faction == -1)
        {
            return;
        }
        if (Campaign.commands(p))
        {
            p.method_43496(class_2561.method_43471("chat.shincolle:campaign.ops")
                    .method_27692(class_124.field_1062));
            return;
        }
        // nearest living order-giver friendly to the player's faction within 64 blocks
        class_1297 near = null;
        double best = Double.MAX_VALUE;
        // The box grows by 64 on each axis, so the limit is per axis. The nearest is then chosen
        // by squared distance.
        for (final class_1297 e : p.method_37908().method_8333(p,
                p.method_5829().method_1014(64),
                e -> e.method_5805() && Advisor.gives(e) && Advisor.friendOf(e, faction)))
        {
            final double d = e.method_5858(p);
            if (d < best)
            {
                best = d;
                near = e;
            }
        }
        if (near != null)
        {
            mark(p, near.method_24515(), p.method_37908().method_27983().shincolle$identifier().toString(),
                    class_2561.method_43469("gui.shincolle:mark.leader", near.method_5476()), GO);
            return;
        }
        // none nearby: look for a known site near the player (or the overworld spawn)
        final MinecraftServer server = p.method_37908().method_8503();
        final class_3218 ow = server.method_30002();
        // Outside the overworld, the search starts from the overworld spawn instead.
        final class_2338 at = p.method_37908() == ow ? p.method_24515() : LegacyWorld.spawnPos(ow);
        // The callback may run later, so the player may have left by then; hence the removal
        // check.
        StoryHelper.whenKnown(server, at, faction, 2500.0, reach ->
        {
            if (p.method_31481())
            {
                return;
            }
            final SiteIndex.Site s = StoryHelper.site(ow, at, faction, 0.0, 2500.0);
            if (s == null)
            {
                final StoryData.Story st = StoryHelper.story(p);
                if (st.chainLeft <= 0)
                {
                    // An unset chain gets 2 to 4, since nextInt(3) gives 0 to 2.
                    st.chainLeft = 2 + p.method_59922().method_43048(3);
                }
                StoryHelper.orderByRadio(p, faction);
                return;
            }
            mark(p, new class_2338((int) Math.floor(s.x()), s.info().floor(), (int) Math.floor(s.z())),
                    ow.method_27983().shincolle$identifier().toString(),
                    class_2561.method_43469("gui.shincolle:mark.leader.place", StoryHelper.placeName(s)), GO);
        });
    }

    public static void mark(final class_3222 p, final class_2338 at, final String dim,
                            final class_2561 label, final int icon)
    {
        final StoryData.Story s = StoryHelper.story(p);
        // A player has one mark at a time; a new mark overwrites the old one. goTo 0 means no mark
        // (see checkpoint and arrived).
        s.goIcon = icon;
        s.goTo = at.method_10063();
        s.goDim = dim;
        s.goLabel = StoryHelper.json(label);
        StoryHelper.markDirty(p);
        StoryHelper.sync(p);
        p.method_43496(class_2561.method_43469("chat.shincolle:next.marked", label)
                .method_27692(class_124.field_1075));
        // a bonded mob close by in the same dimension turns to face the mark
        final class_1308 g = Bond.of(p);
        if (g != null && g.method_37908() == p.method_37908()
                && dim.equals(g.method_37908().method_27983().shincolle$identifier().toString())
                && g.method_5858(p) < LOOK_RANGE2)
        {
            // The mob's no-AI flag from before it was held decides whether look() gives the AI
            // back later.
            boolean had = g.method_5987();
            for (final Look l : LOOKS)
            {
                if (l.who() == g)
                {
                    // already held by us: keep its original no-AI flag
                    had = l.hadNoAi();
                }
            }
            // At most one Look per mob, so a new mark restarts its timer.
            LOOKS.removeIf(l -> l.who() == g);
            g.method_5942().method_6340();
            if (!had)
            {
                g.method_5977(true);
                g.method_5780("sc_talking");
            }
            // Adding 0.5 aims at the block centre.
            LOOKS.add(new Look(g, at.method_10263() + 0.5, at.method_10260() + 0.5,
                    new int[]{LOOK_TICKS}, had));
            trail(g, at.method_10263() + 0.5, at.method_10260() + 0.5);
        }
    }

    /**
     * Squared range: 48 * 48 = 2304.
     */
    private static final double LOOK_RANGE2 = 48.0 * 48.0;

    private static float yawTo(final class_1297 e, final double x, final double z)
    {
        // Minecraft yaw, with 0 facing +z. Example: a target due +x gives atan2(-1, 0) = -90
        // degrees.
        return (float) Math.toDegrees(Math.atan2(-(x - e.method_23317()), z - e.method_23321()));
    }

    // keep each held mob facing its mark until its ticks run out, then give its AI back
    private static void look()
    {
        final Iterator<Look> it = LOOKS.iterator();
        while (it.hasNext())
        {
            final Look l = it.next();
            final class_1308 g = l.who();
            // The count is decremented before the test: 100 gives 99 facing ticks, with trails at
            // 80 and 40 after the one drawn by mark.
            if (!g.method_5805() || g.method_31481() || --l.left()[0] <= 0)
            {
                it.remove();
                if (!l.hadNoAi())
                {
                    // AI and the tag are restored only on mobs this class disabled.
                    g.method_5977(false);
                    g.method_5738("sc_talking");
                }
                continue;
            }
            final float yaw = yawTo(g, l.x(), l.z());
            g.method_36456(yaw);
            g.method_5636(yaw);
            g.method_5847(yaw);
            g.method_36457(-8.0F); // look slightly upward
            g.method_5942().method_6340(); // keep navigation stopped every tick
            if (l.left()[0] % 40 == 0)
            {
                trail(g, l.x(), l.z());
            }
        }
    }

    // particles leading from the mob toward the mark
    private static void trail(final class_1308 g, final double x, final double z)
    {
        if (!(g.method_37908() instanceof class_3218 sl))
        {
            return;
        }
        double dx = x - g.method_23317(), dz = z - g.method_23321();
        final double d = Math.sqrt(dx * dx + dz * dz);
        // Under 1 block no trail is drawn, which also avoids dividing by a near-zero length.
        if (d < 1)
        {
            return;
        }
        dx /= d;
        dz /= d;
        // Ten particles spaced 0.8 apart reach 8 blocks toward the mark.
        for (int i = 1; i <= 10; i++)
        {
            final double k = i * 0.8;
            sl.method_14199(class_2398.field_11207, g.method_23317() + dx * k,
                    g.method_23320() - 0.2, g.method_23321() + dz * k, 1, 0.02, 0.02, 0.02, 0.0);
        }
    }

    // writes the active mark, if any, into the given tag
    static void checkpoint(final StoryData.Story s, final class_2487 t, final int faction)
    {
        if (s.goTo == 0)
        {
            return;
        }
        final class_2338 at = class_2338.method_10092(s.goTo);
        t.method_10556("Active", true);
        t.method_10569("X", at.method_10263());
        t.method_10569("Y", at.method_10264());
        t.method_10569("Z", at.method_10260());
        t.method_10582("Dim", s.goDim);
        // A negative faction is written as 1.
        t.method_10569("Faction", faction < 0 ? 1 : faction);
        t.method_10582("Label", s.goLabel);
        t.method_10569("Icon", s.goIcon);
    }

    // clears a player's mark once they are within THERE blocks of it horizontally
    private static void arrived(final MinecraftServer server)
    {
        for (final class_3222 p : server.method_3760().method_14571())
        {
            final StoryData.Story s = StoryData.get(server).get(p.method_5667());
            // Players with no story, no mark, or a mark in another dimension are skipped.
            if (s == null || s.goTo == 0 || !p.method_37908().method_27983()
                    .shincolle$identifier().toString().equals(s.goDim))
            {
                continue;
            }
            final class_2338 at = class_2338.method_10092(s.goTo);
            // Height is ignored, and the distance is measured to the block corner, not its centre.
            if (Math.hypot(p.method_23317() - at.method_10263(),
                    p.method_23321() - at.method_10260()) <= THERE)
            {
                s.goTo = 0;
                StoryHelper.markDirty(p);
                StoryHelper.sync(p);
            }
        }
    }
}
