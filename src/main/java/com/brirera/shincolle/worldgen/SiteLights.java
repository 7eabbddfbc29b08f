/*
 * Places floodlights and floor lights in weapons and lab sites from a server tick hook. On a fixed
 * tick in each hundred the hook walks the overworld's players, scans the loaded chunks around each
 * one for SitePiece instances of those two kinds and passes each to light. light places
 * floodlights from the builder's table, then replaces floor blocks that match the builder's light
 * pattern; SiteState records each pass by the site origin, so a site found again later places
 * nothing new. A site whose corners are not loaded returns early and is tried again on a later
 * scan.
 */
package com.brirera.shincolle.worldgen;

import com.brirera.shincolle.story.SiteState;
import com.brirera.shincolle.utility.FactionHelper;
import com.brirera.shincolle.utility.SafeTick;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** Lights weapons and lab sites near players once their chunks are loaded. */
public final class SiteLights {
    private SiteLights() {}

    /**
     * Registers one END_SERVER_TICK listener per call, with the body wrapped by SafeTick.run under
     * the name sitelights.
     */
    public static void init() {
        ServerTickEvents.END_SERVER_TICK.register(server -> SafeTick.run("sitelights", () -> {
            // Runs only on ticks whose count modulo 100 is 41, one pass per 100 ticks, and scans
            // only the overworld.
            if (server.getTickCount() % 100 != 41) return;
            ServerLevel ow = server.overworld();
            for (ServerPlayer p : ow.players()) near(ow, p.blockPosition());
        }));
    }

    /** Lights weapons and lab pieces found in the loaded chunks within four chunks of the player. */
    private static void near(ServerLevel level, BlockPos at) {
        // dx and dz from -4 to 4 cover a 9 by 9 square of chunks, 81 lookups per player;
        // getChunkNow does not load chunks, so unloaded ones return null and are skipped.
        ChunkPos center = ChunkPos.containing(at);
        for (int dx = -4; dx <= 4; dx++)
            for (int dz = -4; dz <= 4; dz++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(center.x() + dx, center.z() + dz);
                if (chunk == null) continue;
                // Two nearby players, or several chunks sharing a start, can pass the same piece
                // to light more than once; the SiteState checks turn the repeats into no-ops.
                for (StructureStart start : chunk.getAllStarts().values())
                    for (StructurePiece piece : start.getPieces())
                        if (piece instanceof SitePiece sp
                                && ("weapons".equals(sp.kind) || "lab".equals(sp.kind))) light(level, sp);
            }
    }

    /** Places floodlights and floor lights in a weapons hangar or lab hall; each step runs once per site. */
    public static void light(ServerLevel level, SitePiece sp) {
        SiteState state = SiteState.get(level.getServer());
        boolean weapons = "weapons".equals(sp.kind);
        // Weapons sites scan a 113 by 113 square of columns (12,769), labs a 61 by 61 square
        // (3,721).
        int reach = weapons ? 56 : 30;                  // half-extent of the lit area

        // wait until all four corners of the area are loaded
        for (int[] corner : new int[][]{{-reach, -reach}, {reach, -reach}, {-reach, reach}, {reach, reach}})
            if (!level.hasChunkAt(new BlockPos(
                    sp.x0 + corner[0], sp.y0, sp.z0 + corner[1]))) return;
        // The corners above are at plus and minus reach on both axes, so the square is the same
        // under any rotation and needs no Build.wx mapping; floodlights come first and are
        // recorded apart from floor lights.
        if (!state.isFlooded(sp.x0, sp.z0)) {
            for (int[] flood : weapons ? WeaponsBuilder.hangarFloods() : LabBuilder.hallFloods()) {
                // Each flood entry is {u, dy, v} in site-local terms: u and v go through Build.wx
                // and Build.wz with sp.rot, and dy is added to y0.
                BlockPos at = new BlockPos(Build.wx(sp.x0, sp.rot, flood[0], flood[2]),
                        sp.y0 + flood[1], Build.wz(sp.z0, sp.rot, flood[0], flood[2]));
                // A floodlight goes only into air under a block whose bottom face is sturdy, so it
                // hangs from a ceiling and never replaces a built block.
                if (level.getBlockState(at).isAir() && level.getBlockState(at.above())
                        .isFaceSturdy(level, at.above(), Direction.DOWN))
                    level.setBlock(at, Build.floodlight(true), 3);
            }
            state.flooded(sp.x0, sp.z0);                // marked even if nothing was placed
        }
        if (state.isLit(sp.x0, sp.z0)) return;

        // Abyssal sites get shroomlight, every other faction sea lantern.
        BlockState floor = (sp.faction == FactionHelper.ABYSSAL
                ? Blocks.SHROOMLIGHT : Blocks.SEA_LANTERN).defaultBlockState();
        for (int u = -reach; u <= reach; u++)
            for (int v = -reach; v <= reach; v++) {
                if (!(weapons ? WeaponsBuilder.floorLight(u, v) : LabBuilder.floorLight(u, v))) continue;
                BlockPos floorPos = new BlockPos(Build.wx(sp.x0, sp.rot, u, v), sp.y0 - 1,
                        Build.wz(sp.z0, sp.rot, u, v));
                BlockState floorState = level.getBlockState(floorPos);
                // Skips air, blocks with block entities, anything without a full-cube collision
                // shape and natural ground (overworld substrate, base stone, sand), so only built
                // full floor blocks one below y0 are swapped.
                if (floorState.isAir() || floorState.hasBlockEntity()
                        || !floorState.isCollisionShapeFullBlock(level, floorPos)
                        || floorState.is(BlockTags.SUBSTRATE_OVERWORLD)
                        || floorState.is(BlockTags.BASE_STONE_OVERWORLD)
                        || floorState.is(BlockTags.SAND)) continue;
                level.setBlock(floorPos, floor, 3);
            }
        // Set even when no floor block qualified; later calls then return at the isLit check.
        state.lit(sp.x0, sp.z0);
    }
}
