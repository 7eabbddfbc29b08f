/*
 * Runs mining missions of type 10 from order to completion. order and forBase reuse a nearby spot
 * in the shared overworld MineData, or add one at a seeded angle and distance, and assign a
 * mission aimed at it. tick, called with the player's active mission, builds the site once the
 * player is within 72 blocks: it digs a headframe, a stair shaft and an ore-walled room, or
 * restocks a spot another mission already built. It then places two miners, stores the room as
 * "Room" and sets "Built". After that, the break listener from init counts ore broken near the
 * room into "Prog" and completes the mission at "Need".
 */
package com.brirera.shincolle.story;

import com.brirera.shincolle.entity.soldier.EntitySoldierMob;
import com.brirera.shincolle.entity.soldier.SoldierLook;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.worldgen.road.SiteIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Mining missions (type 10): a shaft with an ore room is dug near a site or a
 * base, two miners are placed in the room, and the mission completes once the
 * player has broken enough ore near the room.
 */
public final class Mine {

    /**
     * Miners carry this entity tag; miners, tick and miner all find them by scanning a box around
     * the room for it.
     */
    public static final String MINER_TAG = "sc_miner";
    /**
     * STEPS caps the stair steps, and refill scans the same 0..STEPS path. HALF is the headframe
     * post height, the tunnel ring's top row and the lantern anchor height. ROOM_H is the pillar
     * height, the number of wall rows refill restocks and part of the depth margin in dig.
     */
    private static final int STEPS = 12, HALF = 4, ROOM_H = 5;
    /** Ore needed for a base mining mission. */
    public static final int BASE_NEED = 10;

    private Mine() {}

    /**
     * Must be registered once at startup; the listener fires after a break and does nothing on the
     * client.
     */
    public static void init() {
        PlayerBlockBreakEvents.AFTER.register((world, player, pos, state, be) -> {
            if (world.isClientSide() || !(player instanceof ServerPlayer p)
                    || !ore(state))
                return;
            StoryData.Mission m = StoryHelper.story(p).mission;
            // Breaks only count after tick has built the site, so "Room" is always present past
            // this check.
            if (!m.active() || m.type != 10 || !m.extra.getBooleanOr("Built", false))
                return;
            BlockPos room = BlockPos.of(m.extra.getLongOr("Room", 0L));
            // 196 is 14 squared, so only ore within 14 blocks of the room centre, in three
            // dimensions, counts.
            if (room.distSqr(pos) > 196) return;
            // Each ore block adds one. A missing "Need" reads as 0, so the first ore would then
            // complete the mission.
            int prog = m.extra.getIntOr("Prog", 0) + 1;
            int need = m.extra.getIntOr("Need", 0);
            m.extra.putInt("Prog", prog);
            StoryHelper.markDirty(p);
            StoryHelper.sync(p);
            if (prog >= need) {
                miner(p, m, "chat.shincolle:mine.thanks");
                StoryHelper.completeMine(p);
            }
        });
    }

    /**
     * Vanilla ore tags include the deepslate variants. Every ore vein() can place counts here, and
     * so do lapis, diamond and emerald, which vein never places but the player may find nearby.
     */
    public static boolean ore(BlockState s) {
        return s.is(BlockItemTags.IRON_ORES.block()) || s.is(BlockItemTags.COAL_ORES.block())
                || s.is(BlockItemTags.COPPER_ORES.block()) || s.is(BlockItemTags.GOLD_ORES.block())
                || s.is(BlockItemTags.REDSTONE_ORES.block()) || s.is(BlockItemTags.LAPIS_ORES.block())
                || s.is(BlockItemTags.DIAMOND_ORES.block()) || s.is(BlockItemTags.EMERALD_ORES.block())
                || s.is(ModBlocks.BlockResoniteOre)
                || s.is(ModBlocks.BlockDeepslateResoniteOre);
    }

    /**
     * The tier is clamped to 0..4, giving 12 to 20 ore: tier 3 gives 12 + 6 = 18, tier 9 gives 20
     * and tier -1 gives 12.
     */
    public static int need(int tier) { return 12 + 2 * Math.max(0, Math.min(4, tier)); }

    /**
     * Returns false, assigning nothing, when no site of the faction is found near the giver;
     * otherwise assigns a mission and returns true.
     */
    public static boolean order(ServerPlayer p, Entity giver, int faction, int tier) {
        ServerLevel ow = p.level().getServer().overworld();
        // The site search runs first with 400 as its last argument and is retried with 2500 only
        // when that finds nothing.
        SiteIndex.Site s = StoryHelper.site(ow, giver.blockPosition(), faction, 0, 400);
        if (s == null) s = StoryHelper.site(ow, giver.blockPosition(), faction, 0, 2500);
        if (s == null) return false;
        int sx = (int) Math.floor(s.x()), sz = (int) Math.floor(s.z());
        MineData d = MineData.get(p.level().getServer());
        // Any spot closer than 220 blocks horizontally to the site is reused, so several missions
        // can share one mine.
        MineData.Spot mine = d.near(sx, sz, 220);
        if (mine == null) {
            // Seeded from the site coordinates and the world seed, so the same site always yields
            // the same angle and distance.
            Random r = new Random((long) sx * 31 ^ sz ^ ow.getSeed());
            // Distance is the site kind's reach plus 28 to 57 blocks; with reach 40 and nextInt
            // returning 10, the spot lies 78 blocks out.
            double a = r.nextDouble() * Math.PI * 2, dist = Battle.reach(StoryHelper.kindOf(s)) + 28 + r.nextInt(30);
            // The height is only the site's floor; tick replaces it with the ground dig actually
            // chooses.
            mine = d.add((int) Math.floor(sx + Math.cos(a) * dist), s.info().floor(),
                    (int) Math.floor(sz + Math.sin(a) * dist), faction);
        }

        StoryData.Mission m = new StoryData.Mission();
        m.type = 10;
        m.faction = faction;
        m.x = mine.x; m.y = mine.y; m.z = mine.z;
        m.dim = ow.dimension().identifier().toString();
        m.place = StoryHelper.json(StoryHelper.placeName(s));
        m.giver = StoryHelper.json(giver.getDisplayName());
        // Rewards use the clamped tier: tier 2 gives 8 emeralds, 14 merit and 60 exp. "Tier" below
        // stores the unclamped value.
        int t = Math.max(0, Math.min(4, tier));
        m.emeralds = 6 + t;
        m.merit = 8 + 3 * t;
        m.exp = 40 + 10 * t;
        m.trust = 3;
        m.extra.putInt("Need", need(tier));
        m.extra.putInt("Tier", tier);
        StoryHelper.assign(p, m);
        return true;
    }

    /** Mining mission for the player's base: a small mine close to the plot. */
    public static boolean forBase(ServerPlayer p, Home.Plot plot, Entity giver) {
        ServerLevel ow = p.level().getServer().overworld();
        // MineData lives in the overworld, so plots in other dimensions get no mining mission.
        if (!plot.dim.equals(ow.dimension().identifier().toString())) return false;
        MineData d = MineData.get(p.level().getServer());
        // New spots are placed 10 to 17 blocks beyond the plot's area, inside this area + 30
        // search radius, so later base missions find and reuse them.
        int r = BaseWorks.area(plot) + 30;
        MineData.Spot mine = d.near(plot.x, plot.z, r);
        if (mine == null) {
            Random rand = new Random((long) plot.x * 31 ^ plot.z ^ ow.getSeed());
            double a = rand.nextDouble() * Math.PI * 2, dist = BaseWorks.area(plot) + 10 + rand.nextInt(8);
            mine = d.add((int) Math.floor(plot.x + Math.cos(a) * dist), plot.y,
                    (int) Math.floor(plot.z + Math.sin(a) * dist), plot.faction);
        }
        StoryData.Mission m = new StoryData.Mission();
        m.type = 10;
        m.faction = plot.faction;
        m.x = mine.x; m.y = mine.y; m.z = mine.z;
        m.dim = ow.dimension().identifier().toString();
        m.place = StoryHelper.json(Component.translatable("story.shincolle.place.base"));
        m.giver = StoryHelper.json(giver.getDisplayName());
        m.emeralds = 4;
        m.merit = 4;
        m.exp = 30;
        m.trust = 1;
        // Base missions need a fixed 10 ore whatever the tier.
        m.extra.putInt("Need", BASE_NEED);
        m.extra.putInt("Tier", 0);
        m.extra.putBoolean("Base", true);
        StoryHelper.assign(p, m);
        return true;
    }

    /** Builds the mine once the player is near; afterwards greets and animates the miners. */
    public static void tick(ServerPlayer p, StoryData.Mission m) {
        ServerLevel level = p.level();
        // Only runs while the player is in the mission's dimension and within 72 blocks
        // horizontally of the portal.
        if (!level.dimension().identifier().toString().equals(m.dim)) return;
        double dx = p.getX() - m.x, dz = p.getZ() - m.z;
        if (dx * dx + dz * dz > 72 * 72) return;

        MineData d = MineData.get(p.level().getServer());
        // at matches spots within 3 blocks of the mission coordinates.
        MineData.Spot spot = d.at(m.x, m.z);
        if (!m.extra.getBooleanOr("Built", false)) {
            // Waits until the portal's chunk is loaded; otherwise it returns and retries on a
            // later tick.
            if (!level.hasChunkAt(new BlockPos(m.x, m.y, m.z))) return;
            if (spot == null) spot = d.add(m.x, m.y, m.z, m.faction);
            // A spot already built by an earlier mission is restocked rather than dug again.
            if (!spot.built) dig(level, spot, m.faction, p.blockPosition());
            else refill(level, spot);
            miners(level, spot, m.faction);
            // dig and refill change the spot's fields in place, so the saved data is marked dirty
            // here.
            d.setDirty();

            m.x = spot.x; m.y = spot.y; m.z = spot.z; // follow the ground
            // The room centre is packed into a long; the break listener, the greeting and miner
            // all read it back.
            m.extra.putLong("Room", BlockPos.asLong(spot.rx, spot.ry, spot.rz));
            m.extra.putBoolean("Built", true);
            StoryHelper.markDirty(p);
            StoryHelper.sync(p);
            return;
        }

        BlockPos room = BlockPos.of(m.extra.getLongOr("Room", 0L));
        // The greeting is sent once, the first time the player comes within 16 blocks (256 is 16
        // squared) of the room.
        if (!m.extra.getBooleanOr("Greeted", false) && p.blockPosition().distSqr(room) < 256) {
            m.extra.putBoolean("Greeted", true);
            StoryHelper.markDirty(p);
            miner(p, m, "chat.shincolle:mine.help");
        }
        // Animation runs on 10 of every 40 ticks of the player's tick count.
        if (p.tickCount % 40 < 10) for (Entity ent : level.getEntities((Entity) null,
                new AABB(room).inflate(6, 4, 6),
                e -> e.entityTags().contains(MINER_TAG))) {
            if (ent instanceof EntitySoldierMob s) {
                s.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
                // The particle and sound point is 1.2 blocks along the miner's look direction and
                // one block up, roughly where the pickaxe strikes.
                Vec3 at = s.position().add(s.getLookAngle().scale(1.2)).add(0, 1, 0);
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                                Blocks.STONE.defaultBlockState()), at.x, at.y, at.z, 6,
                        0.15, 0.15, 0.15, 0.05);
                level.playSound(null, at.x, at.y, at.z, SoundEvents.STONE_HIT,
                        SoundSource.BLOCKS, 0.6f, 0.9f + level.getRandom().nextFloat() * 0.2f);
            }
        }
    }

    /**
     * Speaks a translated line in the name of the first tagged miner within 7, 5, 7 blocks of the
     * room; with no room stored or no miner found, the name falls back to "?".
     */
    private static void miner(ServerPlayer p, StoryData.Mission m, String key) {
        Entity who = null;
        if (m.extra.contains("Room")) {
            BlockPos room = BlockPos.of(m.extra.getLongOr("Room", 0L));
            for (Entity e : p.level().getEntities((Entity) null, new AABB(room).inflate(7, 5, 7),
                    x -> x.entityTags().contains(MINER_TAG)))
                { who = e; break; }
        }
        Component name = who != null
                ? Component.translatable("story.shincolle.miner", who.getName())
                : Component.translatable("story.shincolle.miner", "?");
        p.sendSystemMessage(Component.translatable("chat.shincolle:guide.say", name,
                Component.translatable(key)).withStyle(ChatFormatting.AQUA));
    }

    // ---- construction ---------------------------------------------------

    private static BlockState vein(Random r, boolean deep) {
        // Weights out of 100: iron 30, coal 22, copper 12, gold 8, redstone 7, Resonite 10, plain
        // stone or deepslate 11. For example, k = 75 gives redstone.
        int k = r.nextInt(100);
        Block b;
        if (k < 30) b = deep ? Blocks.DEEPSLATE_IRON_ORE : Blocks.IRON_ORE;
        else if (k < 52) b = deep ? Blocks.DEEPSLATE_COAL_ORE : Blocks.COAL_ORE;
        else if (k < 64) b = deep ? Blocks.DEEPSLATE_COPPER_ORE : Blocks.COPPER_ORE;
        else if (k < 72) b = deep ? Blocks.DEEPSLATE_GOLD_ORE : Blocks.GOLD_ORE;
        else if (k < 79) b = deep ? Blocks.DEEPSLATE_REDSTONE_ORE : Blocks.REDSTONE_ORE;
        else if (k < 89) b = deep ? ModBlocks.BlockDeepslateResoniteOre : ModBlocks.BlockResoniteOre;
        else b = deep ? Blocks.DEEPSLATE : Blocks.STONE;
        return b.defaultBlockState();
    }

    private static void dig(ServerLevel level, MineData.Spot spot, int faction, BlockPos her) {
        // Seeded from the spot coordinates, so one spot always draws the same random sequence.
        Random r = new Random((long) spot.x * 3129871L ^ spot.z * 116129781L);
        BlockPos g = land(level, spot, her);
        // The shaft runs along dir, and side, perpendicular to it, spans the tunnel's width.
        Direction dir = into(level, g, r);
        Direction side = dir.getClockWise();

        BlockState planks = Blocks.SPRUCE_PLANKS.defaultBlockState();
        BlockState log = Blocks.SPRUCE_LOG.defaultBlockState();
        BlockState seal = Blocks.COBBLESTONE.defaultBlockState();

        // headframe: two posts and a crossbeam at the portal
        for (int h = 0; h < HALF; h++) {
            // Log posts two blocks to either side, HALF blocks tall, carry a five-wide plank
            // crossbeam at height HALF.
            level.setBlock(g.relative(side, -2).above(h), log, 2);
            level.setBlock(g.relative(side, 2).above(h), log, 2);
        }
        for (int k = -2; k <= 2; k++)
            level.setBlock(g.relative(side, k).above(HALF), planks, 2);

        // the shaft: a staircase down along the chosen direction
        BlockPos c = g;
        // Leaves ROOM_H + 4 blocks above the world bottom. With minY -64, a portal at y -55 gives
        // -55 + 64 - 5 - 4 = 0 steps, and one at y 70 is capped at 12.
        int steps = Math.max(0, Math.min(STEPS, g.getY() - level.getMinY() - ROOM_H - 4));
        // Each step moves one block forward and one down, and c ends on the last step, where the
        // room's floor level is set.
        for (int i = 0; i <= steps; i++) {
            c = g.relative(dir, i).below(i);
            // The five-wide, six-tall cross-section has a three-wide, four-tall air core over a
            // plank floor. Outer blocks are replaced only when they hold fluid or are
            // non-colliding more than one block below the surface, so terrain near the surface is
            // left open.
            for (int k = -2; k <= 2; k++) {
                BlockPos col = c.relative(side, k);
                int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        col.getX(), col.getZ());
                for (int h = -1; h <= HALF; h++) {
                    BlockPos q = col.above(h);
                    boolean inside = Math.abs(k) <= 1 && h >= 0 && h <= 3;
                    if (inside) level.setBlock(q, Blocks.AIR.defaultBlockState(), 2);
                    else if (h == -1 && Math.abs(k) <= 1) level.setBlock(q, planks, 2);
                    else if (!level.getFluidState(q).isEmpty()
                            || (q.getY() < surface - 1
                            && level.getBlockState(q).getCollisionShape(level, q).isEmpty()))
                        // seal fluids and underground gaps around the tunnel
                        level.setBlock(q, seal, 2);
                }
            }
            // Lanterns hang on steps 2, 6 and 10, and only where the block at HALF above has a
            // sturdy underside to hold them.
            if (i % 4 == 2 && level.getBlockState(c.above(HALF)).isFaceSturdy(level,
                    c.above(HALF), Direction.DOWN))
                level.setBlock(c.above(3), Blocks.LANTERN.defaultBlockState()
                        .setValue(LanternBlock.HANGING, true), 2);
        }
        // Two lanterns hang just under the crossbeam, one block to each side of the portal centre.
        level.setBlock(g.relative(side, -1).above(3), Blocks.LANTERN.defaultBlockState()
                .setValue(LanternBlock.HANGING, true), 2);
        level.setBlock(g.relative(side, 1).above(3), Blocks.LANTERN.defaultBlockState()
                .setValue(LanternBlock.HANGING, true), 2);

        // the room: six blocks past the shaft's end, walled with ore
        BlockPos room = c.relative(dir, 6);
        // Below y 0 the room and its ore use deepslate variants.
        boolean deep = room.getY() < 0;
        // An 11 by 11 box from y -1 to 5: its outer walls, floor and ceiling form the shell, and
        // the 9 by 9 by 5 interior is cleared to air.
        for (int x = -5; x <= 5; x++) for (int z = -5; z <= 5; z++) for (int y = -1; y <= 5; y++) {
            BlockPos q = room.offset(x, y, z);
            boolean shell = Math.abs(x) == 5 || Math.abs(z) == 5 || y == -1 || y == 5;
            // the wall facing the shaft keeps an opening for the entry tunnel
            BlockPos rel = q.subtract(room);
            // The door is the three-wide, four-tall gap in the wall on the shaft side. For dir
            // EAST, it covers |z| <= 1 and x < 0, which is the wall at x = -5, right after the
            // shaft's last step.
            boolean door = rel.getY() >= 0 && rel.getY() <= 3
                    && Math.abs(dir.getStepX() != 0 ? rel.getZ() : rel.getX()) <= 1
                    && (dir.getStepX() != 0 ? rel.getX() * dir.getStepX()
                    : rel.getZ() * dir.getStepZ()) < 0;
            // Two thirds of floor blocks are plain stone or deepslate; the walls and ceiling all
            // draw from vein.
            if (shell && !door)
                level.setBlock(q, y == -1 && r.nextInt(3) > 0
                        ? (deep ? Blocks.DEEPSLATE : Blocks.STONE).defaultBlockState()
                        : vein(r, deep), 2);
            else level.setBlock(q, Blocks.AIR.defaultBlockState(), 2);
        }
        // Four log pillars at (±3, ±3), ROOM_H tall, reach from the floor up to the ceiling.
        for (int sx = -1; sx <= 1; sx += 2) for (int sz = -1; sz <= 1; sz += 2)
            for (int y = 0; y < ROOM_H; y++)
                level.setBlock(room.offset(sx * 3, y, sz * 3), log, 2);
        // Lanterns hang at y 4 from the ceiling, one at the centre and one two blocks to the side.
        level.setBlock(room.above(HALF), Blocks.LANTERN.defaultBlockState()
                .setValue(LanternBlock.HANGING, true), 2);
        level.setBlock(room.relative(side, 2).above(HALF), Blocks.LANTERN.defaultBlockState()
                .setValue(LanternBlock.HANGING, true), 2);
        // a rail through the room along the shaft direction
        for (int i = -4; i <= 4; i++)
            level.setBlock(room.relative(dir, i), Blocks.RAIL.defaultBlockState(), 2);

        // The spot records the portal actually used, the room centre, the shaft direction and the
        // built flag; refill and miners rely on these.
        spot.x = g.getX(); spot.y = g.getY(); spot.z = g.getZ();
        spot.rx = room.getX(); spot.ry = room.getY(); spot.rz = room.getZ();
        spot.dir = dir.get2DDataValue();
        spot.built = true;
    }

    /** Ground for the portal, in order of preference. */
    private static BlockPos land(ServerLevel level, MineData.Spot spot, BlockPos her) {
        // Searches around the stored spot first, then around the player's position, so the portal
        // can move away from the planned spot.
        BlockPos g = Battle.ground(level, spot.x, spot.z, spot.y, 0, 8, 24, null);
        if (g == null) g = Battle.ground(level, spot.x, spot.z, spot.y, 8, 40, 48, null);
        if (g == null) g = Battle.dry(level, spot.x, spot.z, 4, 64);
        if (g == null) g = Battle.ground(level, her.getX(), her.getZ(), her.getY(), 4, 24, 48, null);
        if (g != null) return g;
        // The last resort is the first free block above the heightmap at the spot, so land never
        // returns null.
        return new BlockPos(spot.x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                spot.x, spot.z), spot.z);
    }

    /** The direction whose terrain is highest over the next few blocks,
     * starting the search from a random one. */
    private static Direction into(ServerLevel level, BlockPos g, Random r) {
        // Checking starts at a random direction, and ties keep the first one checked because the
        // comparison is strict.
        int start = r.nextInt(4);
        Direction best = Direction.from2DDataValue(start);
        int top = Integer.MIN_VALUE;
        for (int i = 0; i < 4; i++) {
            Direction d = Direction.from2DDataValue((start + i) % 4);
            int h = 0;
            // Sums the surface heights 3, 6 and 9 blocks out. For example, 70 + 72 + 75 = 217
            // beats 65 + 64 + 66 = 195, so the shaft heads into rising ground.
            for (int k = 3; k <= 9; k += 3) {
                BlockPos q = g.relative(d, k);
                h += level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, q.getX(), q.getZ());
            }
            if (h > top) { top = h; best = d; }
        }
        return best;
    }

    /** Reuses an existing mine: removes unsupported shaft lanterns and restocks
     * the room walls with ore. */
    private static void refill(ServerLevel level, MineData.Spot spot) {
        // Drawn from the level's random, so each restock places a different ore pattern.
        Random r = new Random(level.getRandom().nextLong());
        Direction way = Direction.from2DDataValue(spot.dir);
        // Follows the stored shaft path for all STEPS steps and removes lanterns at height 3 that
        // have air above them.
        for (int i = 0; i <= STEPS; i++) {
            BlockPos at = new BlockPos(spot.x, spot.y, spot.z).relative(way, i).below(i).above(3);
            if (level.getBlockState(at).is(Blocks.LANTERN) && level.getBlockState(at.above()).isAir())
                level.setBlock(at, Blocks.AIR.defaultBlockState(), 2);
        }
        BlockPos room = new BlockPos(spot.rx, spot.ry, spot.rz);
        boolean deep = room.getY() < 0;
        // Walls only from y 0 to ROOM_H - 1; the floor and ceiling are left as they are.
        for (int x = -5; x <= 5; x++) for (int z = -5; z <= 5; z++) for (int y = 0; y < ROOM_H; y++) {
            if (Math.abs(x) != 5 && Math.abs(z) != 5) continue; // walls only
            BlockPos q = room.offset(x, y, z);
            BlockState st = level.getBlockState(q);
            BlockPos rel = q.subtract(room);
            Direction dir = Direction.from2DDataValue(spot.dir);
            // Uses the same doorway test as dig, so the entrance stays open.
            boolean door = rel.getY() <= 3
                    && Math.abs(dir.getStepX() != 0 ? rel.getZ() : rel.getX()) <= 1
                    && (dir.getStepX() != 0 ? rel.getX() * dir.getStepX()
                    : rel.getZ() * dir.getStepZ()) < 0;
            // Only air, stone, deepslate and cobblestone are replaced, so mined-out wall blocks
            // are refilled and remaining ore stays.
            if (st.isAir() || st.is(Blocks.STONE) || st.is(Blocks.DEEPSLATE)
                    || st.is(Blocks.COBBLESTONE)) {
                if (!door) level.setBlock(q, vein(r, deep), 2);
            }
        }
    }

    /** Tops the room up to two invulnerable, persistent miners. */
    private static void miners(ServerLevel level, MineData.Spot spot, int faction) {
        BlockPos room = new BlockPos(spot.rx, spot.ry, spot.rz);
        // Counts tagged miners within 6, 4, 6 blocks of the room and spawns only enough to reach
        // two.
        int have = level.getEntities((Entity) null, new AABB(room).inflate(6, 4, 6),
                e -> e.entityTags().contains(MINER_TAG)).size();
        Direction dir = Direction.from2DDataValue(spot.dir);
        Direction side = dir.getClockWise();
        // Starting at have means a surviving miner is kept, and only the second slot, with a stone
        // pickaxe on the opposite side, is filled.
        for (int i = have; i < 2; i++) {
            EntitySoldierMob s = new EntitySoldierMob(level);
            s.setSpawnFaction(faction);
            s.setLookWorldgen(SoldierLook.random(new Random(level.getRandom().nextLong()), faction));
            s.addTag(MINER_TAG);
            s.addTag(Battle.garrisonTag(faction));
            // With no AI, permanent invulnerability and required persistence, the miners stay
            // where they are placed.
            s.setNoAi(true);
            s.setPermanentlyInvulnerable(true);
            s.setPersistenceRequired();
            s.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(i == 0
                    ? Items.IRON_PICKAXE : Items.STONE_PICKAXE));
            Direction face = i == 0 ? side : side.getOpposite();
            // The first miner stands three blocks clockwise and one forward, the second three
            // blocks the other way and one back; each faces the side wall it stands by.
            BlockPos at = room.relative(face, 3).relative(dir, i == 0 ? 1 : -1);
            float yaw = face.toYRot();
            // Pitch 10 tilts each miner's gaze slightly downward, toward the wall.
            s.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, yaw, 10);
            s.setYHeadRot(yaw);
            s.setYBodyRot(yaw);
            level.addFreshEntity(s);
        }
    }

    // ---- saved data -----------------------------------------------------

    public static class MineData extends SavedData {
        /**
         * Key under which the overworld's data storage saves the spots.
         */
        public static final String NAME = "shincolle_mines";

        /**
         * x, y, z are the portal, rx, ry, rz the room centre, dir a 2D direction value; the room
         * fields stay 0 until dig sets them.
         */
        public static class Spot {
            public int x, y, z, rx, ry, rz, dir, faction;
            public boolean built;

            CompoundTag save() {
                CompoundTag t = new CompoundTag();
                // All eight ints are packed in a fixed order that load reads back.
                t.putIntArray("Pos", new int[] { x, y, z, rx, ry, rz, dir, faction });
                t.putBoolean("Built", built);
                return t;
            }

            static Spot load(CompoundTag t) {
                Spot s = new Spot();
                int[] a = t.getIntArray("Pos").orElse(new int[0]);
                // Arrays shorter than 8 leave every coordinate at 0.
                if (a.length >= 8) {
                    s.x = a[0]; s.y = a[1]; s.z = a[2];
                    s.rx = a[3]; s.ry = a[4]; s.rz = a[5];
                    s.dir = a[6]; s.faction = a[7];
                }
                s.built = t.getBooleanOr("Built", false);
                return s;
            }
        }

        private final List<Spot> spots = new ArrayList<>();

        /**
         * Stored only in the overworld, so all players share one list of spots.
         */
        public static MineData get(MinecraftServer server) {
            return server.overworld().getDataStorage().computeIfAbsent(
                    com.brirera.shincolle.compat.LegacyNbt.savedType(
                            NAME, MineData::new, MineData::load, MineData::save));
        }

        /**
         * Returns the closest spot whose squared horizontal distance is strictly below r squared,
         * or null. On equal distances the earlier spot wins.
         */
        public Spot near(int x, int z, int r) {
            Spot best = null;
            double bd = (double) r * r;
            for (Spot s : spots) {
                double d = (double) (s.x - x) * (s.x - x) + (double) (s.z - z) * (s.z - z);
                if (d < bd) {
                    bd = d;
                    best = s;
                }
            }
            return best;
        }

        public Spot at(int x, int z) {
            return near(x, z, 3);
        }

        /**
         * Adds an unbuilt spot and marks the data dirty so it is saved.
         */
        public Spot add(int x, int y, int z, int faction) {
            Spot s = new Spot();
            s.x = x;
            s.y = y;
            s.z = z;
            s.faction = faction;
            spots.add(s);
            setDirty();
            return s;
        }

        /**
         * Writes every spot as one compound under the "Mines" list.
         */
        public CompoundTag save(CompoundTag tag) {
            ListTag list = new ListTag();
            for (Spot s : spots)
                list.add(s.save());
            tag.put("Mines", list);
            return tag;
        }

        public static MineData load(CompoundTag tag) {
            MineData d = new MineData();
            // A missing list loads as empty, so an absent file gives no spots.
            ListTag list = tag.getListOrEmpty("Mines");
            for (int i = 0; i < list.size(); i++)
                d.spots.add(Spot.load(list.getCompoundOrEmpty(i)));
            return d;
        }
    }
}
