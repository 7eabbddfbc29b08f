package com.brirera.shincolle.story;

import com.brirera.shincolle.entity.other.EntityTransportPlane;
import com.brirera.shincolle.entity.soldier.EntitySoldierMob;
import com.brirera.shincolle.entity.soldier.SoldierLook;
import com.brirera.shincolle.utility.FactionHelper;

import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * The transport plane: the player's personal pick-up for far missions, home flights and airway
 * flights, plus the planes that pick up, drop off or carry away other entities.
 */
public final class Transport {
    /** A mission site this far away sends the plane; nearer ones are close enough to walk. */
    public static final int FAR = 400;

    /** Within this distance of her home plot a flight home is refused as too near. */
    public static final int HOME_NEAR = 150;

    private Transport() {
    }

    /** True when the story mission is far enough away that a transport plane is the way to it. */
    public static boolean far(ServerPlayer p, StoryData.Mission m) {
        // Only a running mission in the player's current dimension counts. The distance must be
        // strictly over FAR, so a site at exactly 400 still counts as walkable.
        if (!m.active() || !p.level().dimension().identifier().toString().equals(m.dim)) return false;
        return StoryHelper.distance(p, m) > FAR;
    }

    /** On mission start: send the plane straight away if the mission is far. */
    public static void offer(ServerPlayer p, StoryData.Mission m) {
        if (!far(p, m)) return;
        // An automatic call fails without a word when she is indoors, so this message is the only
        // feedback. tick() later sends the plane once she steps outside. A refusal for having no
        // faction or being outside the overworld gets no message.
        if (!call(p, true) && !outdoors(p)) {
            p.sendSystemMessage(Component.translatable("chat.shincolle:transport.later").withStyle(ChatFormatting.YELLOW));
        }
    }

    /**
     * A {@link #far far} mission without a plane yet calls one the moment she stands on solid
     * ground under the open sky.
     */
    public static void tick(ServerPlayer p, StoryData.Mission m) {
        // The "Plane" flag set by came() ends the retries, so each mission gets at most one
        // automatic plane.
        if (!m.active() || m.extra.getBooleanOr("Plane", false) || !far(p, m)) return;
        // The plane comes down to where she stands, so she must be standing on ground and free to
        // board.
        if (p.isSpectator() || !p.isAlive() || p.isPassenger() || p.isFallFlying()
                || p.isSleeping() || !p.onGround() || p.isInWater() || !outdoors(p)) {
            return;
        }
        call(p, true);
    }

    /** True when no solid block tops this spot, so a plane can come down from the sky above it. */
    private static boolean outdoors(ServerPlayer p) {
        var at = p.blockPosition();
        // Leaves are ignored, so tree cover still counts as open sky. At y=64 a heightmap value up
        // to 66 passes, so the highest blocking block may be at 65 but no higher.
        return p.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                at.getX(), at.getZ()) <= at.getY() + 2;
    }

    /** The transport plane waiting for her, or null when none is. */
    public static EntityTransportPlane waiting(ServerPlayer p) {
        EntityTransportPlane e = mine(p);
        // A plane of hers that is not waiting for her, for example one already flying, gives null.
        return e != null && e.waitsFor(p) ? e : null;
    }

    private static EntityTransportPlane mine(ServerPlayer p) {
        // Only planes within 200 blocks are seen. One farther away does not stop another plane
        // being sent.
        for (EntityTransportPlane e : p.level().getEntitiesOfClass(EntityTransportPlane.class,
                p.getBoundingBox().inflate(200), x -> p.getUUID().equals(x.owner()))) {
            return e;
        }
        return null;
    }

    /** Call the plane to her side. */
    public static boolean call(ServerPlayer p) {
        return call(p, false);
    }

    /**
     * With auto set, the indoors refusal stays silent; mission start and tick() use it this way.
     */
    private static boolean call(ServerPlayer p, boolean auto) {
        ServerLevel level = p.level();
        int faction = FactionHelper.faction(p);
        // A player in faction -1, or outside the overworld, never gets a plane.
        if (faction == FactionHelper.NONE || level != p.level().getServer().overworld()) return false;
        // A plane she already has still marks the mission and returns true, so callers treat the
        // call as answered.
        if (mine(p) != null) { // a plane of hers is already out
            came(p);
            return true;
        }

        BlockPos at = p.blockPosition();
        // no sky to come down from = no plane; only a manual call says why
        if (!outdoors(p)) {
            if (!auto) {
                p.sendSystemMessage(Component.translatable("chat.shincolle:transport.indoors").withStyle(ChatFormatting.YELLOW));
            }
            return false;
        }
        // come down near her on open ground, or at her feet when no spot is found
        BlockPos pad = Battle.ground(level, p.getX(), p.getZ(), at.getY(), 6, 12, 24, null);
        // When no open ground is found, the plane lands at her own block.
        if (pad == null) pad = at;
        Vec3 land = Vec3.atBottomCenterOf(pad);
        double ang = level.getRandom().nextDouble() * Math.PI * 2;
        // The approach starts 70 blocks away in a random direction and 35 blocks up. For example,
        // ang = 0 gives land + (70, 35, 0).
        Vec3 from = land.add(Math.cos(ang) * 70, 35, Math.sin(ang) * 70);
        EntityTransportPlane plane = new EntityTransportPlane(level);
        plane.setup(p.getUUID(), faction, from, land);
        // If the plane fails to spawn, nothing else happens: no pilot, no message, and the mission
        // is not marked.
        if (!level.addFreshEntity(plane)) return false;
        pilot(level, plane, faction, from);
        p.sendSystemMessage(Component.translatable("chat.shincolle:transport.coming").withStyle(ChatFormatting.AQUA));
        came(p);
        StoryHelper.sync(p);
        return true;
    }

    /** Seats an AI-less, invulnerable pilot of the given faction in a transport plane. */
    static void pilot(ServerLevel level, EntityTransportPlane plane, int faction, Vec3 from) {
        var pilot = new EntitySoldierMob(level);
        pilot.setSpawnFaction(faction);
        // The look draws from its own Random, seeded by a single long from the level random.
        pilot.setLookWorldgen(SoldierLook.random(new Random(level.getRandom().nextLong()), faction));
        pilot.addTag("sc_pilot");
        // The pilot carries its faction's garrison tag, so Unrest.glow() also lights up pilots
        // near a rebel site of that faction.
        pilot.addTag(Battle.garrisonTag(faction));
        pilot.setNoAi(true);                     // a parked seat, not a combatant
        pilot.setPermanentlyInvulnerable(true);
        pilot.snapTo(from.x, from.y, from.z, 0, 0);
        // The pilot is added to the level at the plane's start point before it mounts, so it
        // appears already aboard.
        level.addFreshEntity(pilot);
        pilot.startRiding(plane, true, true);
    }

    /**
     * A plane that lands near {@code fugitive} to pick her up. Null when the plane never spawned.
     */
    public static EntityTransportPlane extraction(ServerLevel level, int side, LivingEntity fugitive) {
        BlockPos pad = Battle.ground(level, fugitive.getX(), fugitive.getZ(), fugitive.getBlockY(), 5, 12, 24, null);
        if (pad == null) pad = Battle.dry(level, fugitive.getBlockX(), fugitive.getBlockZ(), 4, 24);
        // Every fallback ends at her own block, so the pad is never null. Null is returned only
        // when the plane fails to spawn.
        if (pad == null) pad = fugitive.blockPosition();
        Vec3 land = Vec3.atBottomCenterOf(pad);
        double ang = level.getRandom().nextDouble() * Math.PI * 2;
        Vec3 from = land.add(Math.cos(ang) * 70, 35, Math.sin(ang) * 70);
        EntityTransportPlane plane = new EntityTransportPlane(level);
        plane.setupExtraction(side, fugitive.getUUID(), from, land);
        if (!level.addFreshEntity(plane)) return null;
        pilot(level, plane, side, from);
        return plane;
    }

    /**
     * A plane that brings {@code who} aboard to land near {@code near}. False when the plane or the
     * rider never spawned; the rider is only spawned once the plane exists, and the plane is removed
     * again if the rider fails.
     */
    public static boolean deliver(ServerLevel level, int faction, Entity who, BlockPos near) {
        // The +0.5 searches from the centre of the target block.
        BlockPos pad = Battle.ground(level, near.getX() + 0.5, near.getZ() + 0.5, near.getY(), 2, 14, 24, null);
        if (pad == null) pad = near;
        Vec3 land = Vec3.atBottomCenterOf(pad);
        double ang = level.getRandom().nextDouble() * Math.PI * 2;
        Vec3 from = land.add(Math.cos(ang) * 70, 35, Math.sin(ang) * 70);
        EntityTransportPlane plane = new EntityTransportPlane(level);
        plane.setupDelivery(faction, who.getUUID(), from, land);
        if (!level.addFreshEntity(plane)) return false;
        pilot(level, plane, faction, from);
        // The rider is placed at the plane's start point so it appears with the plane in the sky.
        who.snapTo(from.x, from.y, from.z, 0, 0);
        // The rider is spawned only after the plane exists. If the rider fails, the plane is
        // discarded so that no empty delivery flies.
        if (!level.addFreshEntity(who)) { plane.discard(); return false; }
        who.startRiding(plane, true, true);
        return true;
    }

    /**
     * A plane that lands near {@code who} to take her away. False when there is no ground to land
     * on or the plane never spawned.
     */
    public static boolean depart(ServerLevel level, int faction, Entity who) {
        BlockPos pad = Battle.ground(level, who.getX(), who.getZ(), who.getBlockY(), 4, 12, 24, null);
        if (pad == null) pad = Battle.dry(level, who.getBlockX(), who.getBlockZ(), 3, 20);
        // Unlike the other planes, a departure never falls back to the rider's own position; with
        // neither ground nor a dry spot, no plane comes.
        if (pad == null) return false;
        Vec3 land = Vec3.atBottomCenterOf(pad);
        double ang = level.getRandom().nextDouble() * Math.PI * 2;
        Vec3 from = land.add(Math.cos(ang) * 70, 35, Math.sin(ang) * 70);
        EntityTransportPlane plane = new EntityTransportPlane(level);
        plane.setupDeparture(faction, who.getUUID(), from, land);
        if (!level.addFreshEntity(plane)) return false;
        pilot(level, plane, faction, from);
        return true;
    }

    /**
     * Whether the player can be flown back to her home runway: 0 when she has no finished home
     * airfield with a runway and plane, 2 when she is within {@link #HOME_NEAR} of it or in another
     * dimension, 1 when a flight home is possible.
     */
    public static int homeState(ServerPlayer p) {
        Home.Plot plot = Home.plot(p);
        // A runway of 0 counts as no runway. Stage 3 and project 5 are also required.
        if (plot == null || plot.stage != Home.BUILT || !Projects.has(plot, Projects.AIRFIELD) || plot.runway == 0) return 0;
        if (!Airways.hasPlane(p)) return 0;
        // Being in another dimension gives 2 as well, so the player sees the same refusal as when
        // she is too near.
        if (p.level() != p.level().getServer().overworld()
                || !p.level().dimension().identifier().toString().equals(plot.dim)) {
            return 2;
        }
        // This is a squared 3D distance against 150 * 150 = 22500, so height difference counts
        // too.
        return p.blockPosition().distSqr(plot.center()) < (double) HOME_NEAR * HOME_NEAR ? 2 : 1;
    }

    /**
     * Fly the player back to her home runway, or say in chat why that isn't possible.
     */
    public static boolean home(ServerPlayer p) {
        int state = homeState(p);
        // States 0 and 2 both show the same "airfield.near" message.
        if (state != 1) {
            p.sendSystemMessage(Component.translatable("chat.shincolle:airfield.near").withStyle(ChatFormatting.YELLOW));
            return false;
        }
        // A plane she already has is left on its current course and not redirected home; only the
        // message is sent.
        if (mine(p) != null) {
            p.sendSystemMessage(Component.translatable("chat.shincolle:transport.coming").withStyle(ChatFormatting.AQUA));
            return true;
        }
        if (!outdoors(p)) {
            p.sendSystemMessage(Component.translatable("chat.shincolle:transport.indoors").withStyle(ChatFormatting.YELLOW));
            return false;
        }
        // the plane picks her up where she stands, so she must be on her own feet
        if (p.isInWater() || p.isPassenger() || p.isFallFlying()) {
            p.sendSystemMessage(Component.translatable("chat.shincolle:airfield.ground").withStyle(ChatFormatting.YELLOW));
            return false;
        }
        ServerLevel level = p.level();
        int faction = FactionHelper.faction(p);
        BlockPos at = p.blockPosition();
        BlockPos pad = Battle.ground(level, p.getX(), p.getZ(), at.getY(), 6, 12, 24, null);
        if (pad == null) pad = at;
        Vec3 land = Vec3.atBottomCenterOf(pad);
        double ang = level.getRandom().nextDouble() * Math.PI * 2;
        Vec3 from = land.add(Math.cos(ang) * 70, 35, Math.sin(ang) * 70);
        EntityTransportPlane plane = new EntityTransportPlane(level);
        plane.setup(p.getUUID(), faction, from, land);
        // homeState() already returned 1, so the plot exists and has a runway. The runway is
        // stored packed and decoded with BlockPos.of.
        plane.flyHome(BlockPos.of(Home.plot(p).runway));
        if (!level.addFreshEntity(plane)) return false;
        pilot(level, plane, faction, from);
        p.sendSystemMessage(Component.translatable("chat.shincolle:airfield.coming").withStyle(ChatFormatting.AQUA));
        StoryHelper.sync(p);
        return true;
    }

    /**
     * A transport plane flight for the player: it lands at {@code from} and then flies home to
     * {@code to}. Only in the overworld.
     */
    public static boolean flight(ServerPlayer p, BlockPos from, BlockPos to) {
        ServerLevel level = p.level();
        // Unlike call(), there is no faction check here.
        if (level != level.getServer().overworld()) return false;
        if (mine(p) != null) {
            p.sendSystemMessage(Component.translatable("chat.shincolle:transport.coming").withStyle(ChatFormatting.AQUA));
            return true;
        }
        // The plane lands exactly at from, with no search for ground.
        Vec3 land = Vec3.atBottomCenterOf(from);
        double ang = level.getRandom().nextDouble() * Math.PI * 2;
        Vec3 sky = land.add(Math.cos(ang) * 70, 35, Math.sin(ang) * 70);
        int faction = FactionHelper.faction(p);
        EntityTransportPlane plane = new EntityTransportPlane(level);
        plane.setup(p.getUUID(), faction, sky, land);
        plane.flyHome(to);
        if (!level.addFreshEntity(plane)) return false;
        pilot(level, plane, faction, sky);
        p.sendSystemMessage(Component.translatable("chat.shincolle:airways.coming").withStyle(ChatFormatting.AQUA));
        StoryHelper.sync(p);
        return true;
    }

    /** Marks her active mission as having had its plane sent. */
    private static void came(ServerPlayer p) {
        var s = StoryHelper.story(p);
        var m = s.mission;
        // The mission is marked once. An inactive or already marked mission is left as it is.
        if (!m.active() || m.extra.getBooleanOr("Plane", false)) return;
        m.extra.putBoolean("Plane", true);
        StoryHelper.markDirty(p);
    }
}
