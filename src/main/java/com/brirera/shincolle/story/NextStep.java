/*
 * Guides a player to a next step after story events. after and afterDropped queue a prompt in
 * PENDING, keyed by player, with a due overworld game time. A server tick handler opens the due
 * prompt once the player is free, and on the same once-per-second pass it clears marks the player
 * has reached. The prompt's choices lead to home and toLeader, which call mark. mark stores a
 * destination in the player's story data, syncs it, and freezes a nearby bonded mob so it faces
 * the spot; look releases the mob after LOOK_TICKS. checkpoint writes the stored mark into a tag.
 */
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
import net.minecraft.ChatFormatting;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.MinecraftServer;

public final class NextStep
{
    private NextStep() {}
    /**
     * Maps a player's UUID to the overworld game time at which the prompt becomes due. The map is
     * private and static, so queued prompts live only in memory.
     */
    private static final Map<UUID, Long> PENDING = new HashMap<>();
    /**
     * Icon values saved into goIcon by mark: GO for leaders and sites, HOME for the home plot.
     */
    public static final int GO = 0, HOME = 10;

    // a mob held turned toward a marked spot; left[0] counts its remaining ticks
    private record Look(Mob who, double x, double z, int[] left, boolean hadNoAi) {}

    /**
     * Holds at most one entry per mob, because mark removes a mob's old entry before adding a new
     * one.
     */
    private static final List<Look> LOOKS = new ArrayList<>();

    /**
     * LOOK_TICKS is how long a mob is held, in server ticks. THERE is the horizontal arrival
     * radius in blocks used by arrived.
     */
    private static final int LOOK_TICKS = 100, THERE = 16;

    public static void init()
    {
        ServerTickEvents.END_SERVER_TICK.register(server -> SafeTick.run("nextstep", () ->
        {
            // Held mobs are turned every tick; everything after this line runs only once per
            // second.
            if (!LOOKS.isEmpty())
            {
                look();
            }
            // Passes only on ticks whose count leaves remainder 9 when divided by 20, for example
            // ticks 9, 29 and 49.
            if (server.getTickCount() % 20 != 9)
            {
                return;
            }
            if (!PENDING.isEmpty())
            {
                tick(server);
            }
            // Runs even when no prompt is queued, because marks can exist without one.
            arrived(server);
        }));
    }

    // queue the "what next" prompt for 40 ticks from now
    static void after(final ServerPlayer p)
    {
        // A plain request cancels any earlier dropped greeting; afterDropped adds the flag back
        // afterwards.
        DROPPED.remove(p.getUUID());
        // Calling again replaces the due time. Example: queued at game time 1000, it becomes due
        // at 1040 and opens on the first once-per-second pass where now is at least 1040.
        PENDING.put(p.getUUID(),
                p.level().getServer().overworld().getGameTime() + 40L);
    }

    // same as after, but the prompt opens with the "dropped" greeting
    static void afterDropped(final ServerPlayer p)
    {
        after(p);
        // Must follow after(p), which removes this same flag.
        DROPPED.add(p.getUUID());
    }
    private static final Set<UUID> DROPPED = new HashSet<>();

    private static void tick(final MinecraftServer server)
    {
        final long now = server.overworld().getGameTime();
        final Iterator<Map.Entry<UUID, Long>> it = PENDING.entrySet().iterator();
        while (it.hasNext())
        {
            final Map.Entry<UUID, Long> en = it.next();
            // Players who are no longer online are dropped from the queue.
            final ServerPlayer p = server.getPlayerList().getPlayer(en.getKey());
            if (p == null)
            {
                it.remove();
                continue;
            }
            if (now < en.getValue())
            {
                continue;
            }
            // During an active mission the prompt is discarded, not postponed.
            if (StoryHelper.story(p).mission.active())
            {
                it.remove();
                continue;
            }
            final StoryData.Story st = StoryHelper.story(p);
            // Below training step 12, the prompt is also discarded when the current step's
            // trainingAsked value does not match it.
            if (st.training < 12 && st.trainingAsked != st.training)
            {
                it.remove();
                continue;
            }
            if (Talk.busy(p) || p.containerMenu != p.inventoryMenu || !p.isAlive())
            {
                // wait until no talk or screen is open and the player is alive
                continue;
            }
            // Removed before asking, so each queued entry opens at most one prompt.
            it.remove();
            ask(p);
        }
    }

    public static void ask(final ServerPlayer p)
    {
        // remove returns true only when the flag was set, so the dropped greeting is used once and
        // then consumed.
        ask(p, DROPPED.remove(p.getUUID())
                ? "talk.shincolle:next.ask.dropped" : "talk.shincolle:next.ask");
    }

    private static void ask(final ServerPlayer p, final String first)
    {
        // Without a bonded mob the speaker is null and the fleet name is shown instead.
        final Entity who = Bond.of(p);
        final Component name = who != null ? who.getName()
                : Component.translatable("talk.shincolle:training.fleet");

        final List<Talk.Choice> c = new ArrayList<>();
        // Task, base and home appear only when available; order, idea and later are always
        // offered, in this order.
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

        Talk.open(p, who, name, List.of(Component.translatable(first)), c, (sp, id) ->
        {
            // "later" matches no case, so picking it does nothing further here.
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

    public static void home(final ServerPlayer p)
    {
        // When Transport reports home state 1 and its home call succeeds, that handles the request
        // and no mark is set.
        if (Transport.homeState(p) == 1 && Transport.home(p))
        {
            return;
        }
        final Home.Plot plot = Home.plot(p);
        // With no plot, or a plot not yet built, the method does nothing.
        if (plot != null && plot.stage == Home.BUILT)
        {
            // within 16 blocks of the plot in its dimension: just say so
            if (plot.dim.equals(p.level().dimension().shincolle$identifier().toString())
                    && p.blockPosition().distSqr(plot.center()) < 16 * 16.0)
            {
                p.sendSystemMessage(Component.translatable("chat.shincolle:next.athome")
                        .withStyle(ChatFormatting.YELLOW));
                return;
            }
            mark(p, plot.center(), plot.dim, Component.translatable("gui.shincolle:mark.home"), HOME);
            return;
        }
    }

    public static void toLeader(final ServerPlayer p)
    {
        final int faction = FactionHelper.faction(p);
        // Players without a faction get no response.
        if (faction == FactionHelper.NONE)
        {
            return;
        }
        if (Campaign.commands(p))
        {
            p.sendSystemMessage(Component.translatable("chat.shincolle:campaign.ops")
                    .withStyle(ChatFormatting.DARK_AQUA));
            return;
        }
        // nearest living order-giver friendly to the player's faction within 64 blocks
        Entity near = null;
        double best = Double.MAX_VALUE;
        // The search area is a box reaching 64 blocks out on each axis, and it excludes the
        // player; the closest match is picked by squared distance.
        for (final Entity e : p.level().getEntities(p,
                p.getBoundingBox().inflate(64),
                e -> e.isAlive() && Advisor.gives(e) && Advisor.friendOf(e, faction)))
        {
            final double d = e.distanceToSqr(p);
            if (d < best)
            {
                best = d;
                near = e;
            }
        }
        if (near != null)
        {
            mark(p, near.blockPosition(), p.level().dimension().shincolle$identifier().toString(),
                    Component.translatable("gui.shincolle:mark.leader", near.getName()), GO);
            return;
        }
        // none nearby: look for a known site near the player (or the overworld spawn)
        final MinecraftServer server = p.level().getServer();
        final ServerLevel ow = server.overworld();
        // A player outside the overworld searches from the overworld spawn instead of their own
        // position.
        final BlockPos at = p.level() == ow ? p.blockPosition() : LegacyWorld.spawnPos(ow);
        StoryHelper.whenKnown(server, at, faction, 2500.0, reach ->
        {
            // The callback may run later, so a player who has left is skipped.
            if (p.isRemoved())
            {
                return;
            }
            final SiteIndex.Site s = StoryHelper.site(ow, at, faction, 0.0, 2500.0);
            if (s == null)
            {
                final StoryData.Story st = StoryHelper.story(p);
                // With no site found, chainLeft is set to 2, 3 or 4 if it is not already positive,
                // and then the order goes out by radio.
                if (st.chainLeft <= 0)
                {
                    st.chainLeft = 2 + p.getRandom().nextInt(3);
                }
                StoryHelper.orderByRadio(p, faction);
                return;
            }
            // Site coordinates are floored to block positions, and the height comes from the
            // site's floor value.
            mark(p, new BlockPos((int) Math.floor(s.x()), s.info().floor(), (int) Math.floor(s.z())),
                    ow.dimension().shincolle$identifier().toString(),
                    Component.translatable("gui.shincolle:mark.leader.place", StoryHelper.placeName(s)), GO);
        });
    }

    public static void mark(final ServerPlayer p, final BlockPos at, final String dim,
                            final Component label, final int icon)
    {
        // Overwrites any earlier mark. The data is marked dirty and then synced, so the client and
        // the saved data agree.
        final StoryData.Story s = StoryHelper.story(p);
        s.goIcon = icon;
        s.goTo = at.asLong();
        s.goDim = dim;
        s.goLabel = StoryHelper.json(label);
        StoryHelper.markDirty(p);
        StoryHelper.sync(p);
        p.sendSystemMessage(Component.translatable("chat.shincolle:next.marked", label)
                .withStyle(ChatFormatting.AQUA));
        // a bonded mob close by in the same dimension turns to face the mark
        final Mob g = Bond.of(p);
        // The mob must be in the same level, in the mark's dimension, and within 48 blocks; the
        // squared distance is compared with 2304.
        if (g != null && g.level() == p.level()
                && dim.equals(g.level().dimension().shincolle$identifier().toString())
                && g.distanceToSqr(p) < LOOK_RANGE2)
        {
            // If the mob is already held, its current no-AI flag was set here, so the stored
            // original is used. Otherwise the AI would never be restored.
            boolean had = g.isNoAi();
            for (final Look l : LOOKS)
            {
                if (l.who() == g)
                {
                    // already held by us: keep its original no-AI flag
                    had = l.hadNoAi();
                }
            }
            LOOKS.removeIf(l -> l.who() == g);
            g.getNavigation().stop();
            // Only mobs that had AI are frozen and tagged, and only those are restored later.
            if (!had)
            {
                g.setNoAi(true);
                g.addTag("sc_talking");
            }
            // Adding 0.5 aims at the centre of the marked block.
            LOOKS.add(new Look(g, at.getX() + 0.5, at.getZ() + 0.5,
                    new int[]{LOOK_TICKS}, had));
            trail(g, at.getX() + 0.5, at.getZ() + 0.5);
        }
    }

    /**
     * Squared range, so it compares directly with distanceToSqr without a square root.
     */
    private static final double LOOK_RANGE2 = 48.0 * 48.0;

    private static float yawTo(final Entity e, final double x, final double z)
    {
        // Yaw in degrees from the horizontal offset. A target straight along +z gives atan2(0, dz)
        // = 0; a target along +x gives atan2(-dx, 0) = -90.
        return (float) Math.toDegrees(Math.atan2(-(x - e.getX()), z - e.getZ()));
    }

    // keep each held mob facing its mark until its ticks run out, then give its AI back
    private static void look()
    {
        final Iterator<Look> it = LOOKS.iterator();
        while (it.hasNext())
        {
            final Look l = it.next();
            final Mob g = l.who();
            // The counter is decremented only for live mobs, because of short-circuiting. Starting
            // at 100, the mob is turned on 99 passes and released on the 100th.
            if (!g.isAlive() || g.isRemoved() || --l.left()[0] <= 0)
            {
                it.remove();
                // Mobs that were already without AI before the hold are left as they were.
                if (!l.hadNoAi())
                {
                    g.setNoAi(false);
                    g.removeTag("sc_talking");
                }
                continue;
            }
            final float yaw = yawTo(g, l.x(), l.z());
            g.setYRot(yaw);
            g.setYBodyRot(yaw);
            g.setYHeadRot(yaw);
            g.setXRot(-8.0F); // look slightly upward
            g.getNavigation().stop(); // keep navigation stopped every tick
            // The counter reaches 80 and 40 on the 20th and 60th passes, adding two trails to the
            // one drawn in mark.
            if (l.left()[0] % 40 == 0)
            {
                trail(g, l.x(), l.z());
            }
        }
    }

    // particles leading from the mob toward the mark
    private static void trail(final Mob g, final double x, final double z)
    {
        // Particles are sent only from a server level.
        if (!(g.level() instanceof ServerLevel sl))
        {
            return;
        }
        double dx = x - g.getX(), dz = z - g.getZ();
        final double d = Math.sqrt(dx * dx + dz * dz);
        // Below one block there is no direction worth showing, and the division that follows would
        // also be unstable.
        if (d < 1)
        {
            return;
        }
        dx /= d;
        dz /= d;
        // Ten particles spaced 0.8 blocks apart cover 0.8 to 8 blocks, starting 0.2 below eye
        // height.
        for (int i = 1; i <= 10; i++)
        {
            final double k = i * 0.8;
            sl.sendParticles(ParticleTypes.END_ROD, g.getX() + dx * k,
                    g.getEyeY() - 0.2, g.getZ() + dz * k, 1, 0.02, 0.02, 0.02, 0.0);
        }
    }

    // writes the active mark, if any, into the given tag
    static void checkpoint(final StoryData.Story s, final CompoundTag t, final int faction)
    {
        // A goTo of 0 means no mark; arrived also sets it to 0.
        if (s.goTo == 0)
        {
            return;
        }
        final BlockPos at = BlockPos.of(s.goTo);
        t.putBoolean("Active", true);
        t.putInt("X", at.getX());
        t.putInt("Y", at.getY());
        t.putInt("Z", at.getZ());
        t.putString("Dim", s.goDim);
        // A negative faction is written as 1.
        t.putInt("Faction", faction < 0 ? 1 : faction);
        t.putString("Label", s.goLabel);
        t.putInt("Icon", s.goIcon);
    }

    // clears a player's mark once they are within THERE blocks of it horizontally
    private static void arrived(final MinecraftServer server)
    {
        for (final ServerPlayer p : server.getPlayerList().getPlayers())
        {
            final StoryData.Story s = StoryData.get(server).get(p.getUUID());
            if (s == null || s.goTo == 0 || !p.level().dimension()
                    .shincolle$identifier().toString().equals(s.goDim))
            {
                continue;
            }
            final BlockPos at = BlockPos.of(s.goTo);
            // Horizontal distance only, measured to the block corner. Example: 10 blocks east and
            // 12 south gives about 15.6, which is within 16, so the mark clears.
            if (Math.hypot(p.getX() - at.getX(),
                    p.getZ() - at.getZ()) <= THERE)
            {
                // Only goTo is reset; the icon, dimension and label stay as they were.
                s.goTo = 0;
                StoryHelper.markDirty(p);
                StoryHelper.sync(p);
            }
        }
    }
}
