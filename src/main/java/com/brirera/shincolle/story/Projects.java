package com.brirera.shincolle.story;

import com.brirera.shincolle.compat.LegacyEntities;
import com.brirera.shincolle.entity.soldier.EntityArchitect;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.blockentity.CraneBlockEntity;
import com.brirera.shincolle.blockentity.AdmiralDeskBlockEntity;
import com.brirera.shincolle.blockentity.SmallShipyardBlockEntity;
import com.brirera.shincolle.blockentity.LargeShipyardBlockEntity;
import com.brirera.shincolle.utility.FactionHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * machine kinds are bit positions in a plot's machine mask. Seven kinds fit in the low seven bits,
 * so a full set reads 0x7F.
 */
public final class Projects {

    /**
     * the numbers set the order next() asks in and are part of the translation keys, so
     * renumbering changes both.
     */
    public static final int WORKSHOP = 0;
    public static final int INFIRMARY = 1;
    public static final int DOCK = 2;
    public static final int SHIPYARD = 3;
    public static final int OFFICE = 4;
    public static final int AIRFIELD = 5;
    public static final int TELEPORTER = 6;
    public static final int KINDS = 7;

    /** length of the flat strip in front of a Flight Station */
    public static final int RUNWAY = 16;

    private static final long DAY = 24000L;
    private static final int URGENT = 3;
    /** past this many asks, the request reads at its bluntest */
    private static final int VERY_URGENT = 10;

    private Projects() {
    }

    /**
     * a null plot has no machines. k is expected to be within 0 to KINDS - 1.
     */
    public static boolean has(Home.Plot plot, int k) {
        return plot != null && (plot.machines & (1 << k)) != 0;
    }

    /** the first machine not yet present - -1 once all of them are */
    public static int next(int machines) {
        for (int k = 0; k < KINDS; k++) {
            if ((machines & (1 << k)) == 0) {
                return k;
            }
        }
        return -1;
    }

    public static Component name(int k) {
        return Component.translatable("gui.shincolle:project." + k);
    }

    /**
     * what the plot's area actually has right now, read off the world as a bitmask of machine kinds.
     * fills {@code s} with the teleporter, flight station and runway found along the way
     */
    static int survey(ServerLevel level, Home.Plot plot, BaseWorks.Survey s) {
        int has = 0;
        BlockPos c = plot.center();
        // machine blocks count anywhere in the area, within a band of heights around the center
        int r = BaseWorks.area(plot);
        // the band runs 16 below to 32 above the center. A center at y 64 scans 48 to 96.
        int y0 = c.getY() - 16;
        int y1 = c.getY() + 32;
        // only chunks the server already has to hand: getChunkNow, so this never loads or generates anything
        for (int cx = (c.getX() - r) >> 4; cx <= (c.getX() + r) >> 4; cx++) {
            for (int cz = (c.getZ() - r) >> 4; cz <= (c.getZ() + r) >> 4; cz++) {
                LevelChunk ch = level.getChunkSource().getChunkNow(cx, cz);
                if (ch == null) {
                    continue;
                }
                // block entities first, then the section reads for plain blocks
                for (BlockEntity be : ch.getBlockEntities().values()) {
                    BlockPos q = be.getBlockPos();
                    if (q.getY() < y0 || q.getY() > y1 || Math.abs(q.getX() - c.getX()) > r
                        || Math.abs(q.getZ() - c.getZ()) > r) {
                        continue;
                    }
                    if (be instanceof SmallShipyardBlockEntity) {
                        has |= 1 << WORKSHOP;
                    } else if (be instanceof CraneBlockEntity) {
                        has |= 1 << DOCK;
                    } else if (be instanceof AdmiralDeskBlockEntity) {
                        has |= 1 << OFFICE;
                    } else if (be instanceof LargeShipyardBlockEntity m && m.isMaster() && m.formed()) {
                        has |= 1 << SHIPYARD;
                    }
                }
                // once a kind is found, later chunks skip the search for it, so the first hit in
                // scan order is the one recorded.
                if ((has & (1 << INFIRMARY)) == 0
                    && find(level, ch, c, r, y0, y1, ModBlocks.BlockHealingCapsule) != null) {
                    has |= 1 << INFIRMARY;
                }
                if ((has & (1 << TELEPORTER)) == 0) {
                    BlockPos tc = find(level, ch, c, r, y0, y1, ModBlocks.BlockTeleporter);
                    // the block alone isn't enough - it has to measure up as a teleporter
                    if (tc != null && Teleporter.measure(level, tc) != null) {
                        has |= 1 << TELEPORTER;
                        s.teleporter = tc;
                    }
                }
                // while no runway has been found, a Station in a later chunk replaces the one
                // recorded.
                if ((has & (1 << AIRFIELD)) == 0) {
                    BlockPos st = find(level, ch, c, r, y0, y1, ModBlocks.BlockFlightStation);
                    BlockPos pad = st == null ? null : runway(level, st);
                    // the Station is recorded even if the runway beyond it isn't laid yet
                    if (st != null) {
                        s.station = st;
                    }
                    if (pad != null) {
                        has |= 1 << AIRFIELD;
                        s.runway = pad;
                    }
                }
            }
        }
        return has;
    }

    /**
     * the strip in front of the Flight Station - 16 blocks out, three wide, solid, dry, not dirt, sand,
     * gravel or snow, and open to the sky. returns a spot on the strip, or null
     */
    public static BlockPos runway(ServerLevel level, BlockPos station) {
        // the strip is checked at the level of the block under the Station.
        BlockPos floor = station.below();
        // the four sides are tried in turn and the first that passes wins. The side direction is
        // clockwise, so w from -1 to 1 gives three columns centred on the Station's line.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            Direction side = d.getClockWise();
            boolean ok = true;
            for (int i = 1; i <= 16 && ok; i++) {
                for (int w = -1; w <= 1 && ok; w++) {
                    BlockPos g = floor.relative(d, i).relative(side, w);
                    // ground in an unloaded chunk ends the search altogether
                    if (!level.hasChunkAt(g)) {
                        return null;
                    }
                    BlockState gs = level.getBlockState(g);
                    if (gs.getCollisionShape(level, g).isEmpty() || !gs.getFluidState().isEmpty()
                        || gs.is(BlockTags.DIRT) || gs.is(BlockTags.SAND) || gs.is(Blocks.GRAVEL)
                        || gs.is(Blocks.SNOW_BLOCK)) {
                        ok = false;
                        break;
                    }
                    // something overhead - not an open strip
                    if (level.getHeight(Heightmap.Types.MOTION_BLOCKING, g.getX(), g.getZ())
                        > g.getY() + 1) {
                        ok = false;
                        break;
                    }
                }
            }
            if (ok) {
                // the middle of the strip, one up
                return floor.relative(d, 8).above();
            }
        }
        return null;
    }

    static BlockPos find(ServerLevel level, LevelChunk ch, BlockPos c, int r, int y0, int y1, Block block) {
        // 16-block sections straight off the chunk, skipping any that can't hold the block
        LevelChunkSection[] sections = ch.getSections();
        for (int i = 0; i < sections.length; i++) {
            LevelChunkSection sec = sections[i];
            // the section index becomes a block y. Section y -4 starts at block y -64.
            int by = level.getSectionYFromSectionIndex(i) << 4;
            if (sec == null || sec.hasOnlyAir() || by + 15 < y0 || by > y1) {
                continue;
            }
            // checks the section's palette first, so a section without the block is never scanned
            // block by block.
            if (!sec.maybeHas(st -> st.is(block))) {
                continue;
            }
            for (int y = 0; y < 16; y++) {
                if (by + y < y0 || by + y > y1) {
                    continue;
                }
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        // scans y, then z, then x, with sections bottom up, so the lowest match in
                        // the square comes back.
                        if (!sec.getBlockState(x, y, z).is(block)) {
                            continue;
                        }
                        int wx = ch.getPos().getMinBlockX() + x;
                        int wz = ch.getPos().getMinBlockZ() + z;
                        if (Math.abs(wx - c.getX()) <= r && Math.abs(wz - c.getZ()) <= r) {
                            return new BlockPos(wx, by + y, wz);
                        }
                    }
                }
            }
        }
        return null;
    }

    static void tick(ServerPlayer p, Home.Plot plot, BaseWorks.Survey s, long now) {
        int has = s.machines;
        // away long enough that this visit counts as an arrival
        boolean arrived = now - plot.lookedAt > 600L;
        plot.lookedAt = now;
        // stored packed, with 0 when no runway was found.
        plot.runway = s.runway != null ? s.runway.asLong() : 0L;
        Station.found(p, s.teleporter);
        Airways.base(p, plot, s.station, s.runway);
        // machinesDone only ever gains bits, so a machine that is torn down and rebuilt is not
        // rewarded twice. plot.machines is replaced outright, so a removed machine is asked for
        // again.
        int fresh = has & ~plot.machinesDone;
        plot.machines = has;
        for (int k = 0; k < KINDS; k++) {
            if ((fresh & (1 << k)) != 0) {
                plot.machinesDone |= 1 << k;
                // each newly finished machine starts the urgency over for the next one.
                plot.asked = 0;
                reward(p, plot, k);
                if (k == DOCK) {
                    Barracks.owe(plot, now);
                }
            }
        }
        // runs after plot.machines is updated, so the ask names what is still missing now.
        ask(p, plot, arrived, now);
    }

    /** what a machine brings the first time it's present on the plot */
    private static void reward(ServerPlayer p, Home.Plot plot, int k) {
        List<ItemStack> l = new ArrayList<>();
        int merit;
        switch (k) {
            case WORKSHOP -> {
                l.add(new ItemStack(Items.EMERALD, 8));
                l.add(new ItemStack(ModItems.GRUDGE.get(), 16));
                merit = 10;
            }
            case INFIRMARY -> {
                l.add(new ItemStack(Items.EMERALD, 12));
                merit = 10;
            }
            case DOCK -> {
                l.add(new ItemStack(Items.EMERALD, 12));
                l.add(new ItemStack(ModItems.ResoniteCrystal, 4));
                merit = 15;
            }
            case SHIPYARD -> {
                l.add(new ItemStack(Items.EMERALD, 24));
                l.add(new ItemStack(ModItems.ResoniteCrystal, 8));
                merit = 25;
            }
            case TELEPORTER -> {
                l.add(new ItemStack(Items.EMERALD, 20));
                l.add(new ItemStack(ModItems.ResoniteCrystal, 12));
                merit = 25;
            }
            case AIRFIELD -> {
                l.add(new ItemStack(Items.EMERALD, 16));
                merit = 15;
            }
            // with k below KINDS, only OFFICE lands here.
            default -> {
                l.add(new ItemStack(Items.EMERALD, 16));
                merit = 15;
            }
        }
        MutableComponent got = Component.empty();
        for (int i = 0; i < l.size(); i++) {
            ItemStack st = l.get(i);
            if (i > 0) {
                got.append(", ");
            }
            got.append(Component.literal(st.getCount() + " ")).append(st.getHoverName());
            ItemStack left = st.copy();
            p.getInventory().add(left);
            if (!left.isEmpty()) {
                LegacyEntities.drop(p, left);
            }
        }
        // merit only for a player of the plot's own faction
        if (FactionHelper.faction(p) == plot.faction) {
            FactionHelper.addMerit(p, merit);
        }
        Component title = Component.translatable("chat.shincolle:project.done", name(k));
        Notice.send(p, title, Component.translatable("gui.shincolle:project.gives." + k), null, 0xFFD24A);
        p.sendSystemMessage(title.copy().withStyle(ChatFormatting.GOLD));
        p.sendSystemMessage(Component.translatable("gui.shincolle:project.gives." + k)
            .withStyle(ChatFormatting.AQUA));
        p.sendSystemMessage(Component.translatable("chat.shincolle:campaign.reward", got)
            .withStyle(ChatFormatting.GREEN));
        p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
            SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 0.8F, 1.0F);
    }

    /**
     * asks for the next missing machine - one at a time, growing more urgent the more often it's been asked
     */
    private static void ask(ServerPlayer p, Home.Plot plot, boolean arrived, long now) {
        int k = next(plot.machines);
        if (k < 0) {
            return;
        }
        // once a day, or sooner on arrival if a quarter day has passed
        long gap = arrived ? 6000L : 24000L;
        if (now - plot.askedAt < DAY && (!arrived || now - plot.askedAt < gap)) {
            return;
        }
        plot.askedAt = now;
        // ask counts before building the line, so the first ask reads at grade 1.
        plot.asked++;
        p.sendSystemMessage(request(plot).copy()
            .withStyle(plot.asked >= VERY_URGENT ? ChatFormatting.GOLD : ChatFormatting.AQUA));
    }

    /** the Architect's line asking for the next machine, or null once nothing is missing */
    public static Component request(Home.Plot plot) {
        int k = next(plot.machines);
        if (k < 0) {
            return null;
        }
        // three grades of urgency, by how often it's been asked
        int u = plot.asked >= VERY_URGENT ? 3 : plot.asked >= URGENT ? 2 : 1;
        Component line = Component.translatable("chat.shincolle:project.ask." + u,
            Component.translatable("chat.shincolle:project.need." + k));
        Component who = Component.translatable("entity.shincolle.entityarchitect");
        return Component.translatable("chat.shincolle:guide.say", who, line);
    }

    /** the plot's Architect */
    static EntityArchitect architect(ServerPlayer p, Home.Plot plot) {
        return Home.architect(p.level(), plot);
    }
}
