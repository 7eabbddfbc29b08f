/*
 * Handles a gamemaster-only command that builds one named structure right away. register wires a
 * single-word name, suggested from NAMES, and an optional variant of 0 or 1 to run. run checks the
 * name and derives faction, facing rotation and a random seed. It then picks a CitadelPiece or
 * SitePiece with name-specific size and anchor, and calls postProcess once per chunk column the
 * piece's bounding box covers, loading each chunk first.
 */
package com.brirera.shincolle.command;

import com.brirera.shincolle.worldgen.CitadelPiece;
import com.brirera.shincolle.worldgen.CitadelStructure;
import com.brirera.shincolle.worldgen.SitePiece;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

/**
 * /shipstructure &lt;name&gt; [variant] — one-shot builder for structures.
 *
 * The structure piece is created at the command source's position and placed
 * immediately by running its {@code postProcess} over every chunk its
 * bounding box touches.
 */
public final class ShipCmdStructure {

    /**
     * Serves as both the suggestion list and the whitelist run checks against. Prefixes choose the
     * piece kind, and substrings like "kanmusu", "large" or the ship class choose parameters. An
     * entry that matches no prefix branch in run ends up in the final sky branch.
     */
    private static final List<String> NAMES = List.of(
            "citadel_abyssal_small", "citadel_abyssal_large",
            "citadel_kanmusu_small", "citadel_kanmusu_large",
            "city_abyssal", "city_abyssal_large",
            "city_kanmusu", "city_kanmusu_large",
            "port_abyssal", "port_kanmusu",
            "warship_abyssal_destroyer", "warship_abyssal_cruiser", "warship_abyssal_battleship",
            "warship_kanmusu_destroyer", "warship_kanmusu_cruiser", "warship_kanmusu_battleship",
            "airship_kanmusu", "skyfort_abyssal",
            "camp_abyssal", "camp_kanmusu", "lab_abyssal", "lab_kanmusu",
            "weapons_kanmusu", "weapons_abyssal");

    private ShipCmdStructure() { }

    public static void register(CommandDispatcher<CommandSourceStack> d) {
        // Without the variant argument run receives 0. The integer argument type rejects anything
        // outside 0..1 before run is reached.
        d.register(Commands.literal("shipstructure").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("name", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(NAMES, b))
                        .executes(c -> run(c, 0))
                        .then(Commands.argument("variant", IntegerArgumentType.integer(0, 1))
                                .executes(c -> run(c, IntegerArgumentType.getInteger(c, "variant"))))));
    }

    private static int run(CommandContext<CommandSourceStack> c, int variant) {
        CommandSourceStack src = c.getSource();
        String name = StringArgumentType.getString(c, "name");
        // Suggestions do not restrict what may be typed, so free text is checked here, and 0
        // reports the command as failed.
        if (!NAMES.contains(name)) {
            src.sendFailure(Component.literal("Unknown structure " + name));
            return 0;
        }
        ServerLevel level = src.getLevel();
        BlockPos at = BlockPos.containing(src.getPosition());
        // Faction 1 for any name containing "kanmusu", 0 for the rest.
        int faction = name.contains("kanmusu") ? 1 : 0;
        int rot = rotOf(src);
        // Drawn from the level's random source, so repeating the command at the same spot gives a
        // different seed each time.
        long seed = level.getRandom().nextLong();
        StructurePiece piece;
        if (name.startsWith("citadel")) {
            int size = name.endsWith("large") ? 1 : 0;
            // The citadel footprint is a square of this side, and the corner is shifted by half of
            // it so the source stands at the centre. For example, a side of 32 puts the corner at
            // offset (-16, 0, -16). Unlike the other pieces, CitadelPiece receives no rotation,
            // and only it receives the variant.
            int side = CitadelStructure.sideOf(size);
            piece = new CitadelPiece(at.offset(-(side / 2), 0, -(side / 2)), faction, size, seed, variant);
        } else if (name.startsWith("city")) {
            piece = new SitePiece("city", faction, name.endsWith("large") ? 1 : 0, seed, at, rot, 0);
        } else if (name.startsWith("port")) {
            piece = new SitePiece("port", faction, 0, seed, at, rot, 0);
        } else if (name.startsWith("camp")) {
            piece = new SitePiece("camp", faction, 0, seed, at, rot, 0);
        } else if (name.startsWith("weapons")) {
            piece = new SitePiece("weapons", faction, 0, seed, at, rot, 0);
        } else if (name.startsWith("lab")) {
            piece = new SitePiece("lab", faction, 0, seed, at, rot, 0);
        } else if (name.startsWith("warship")) {
            // Battleship maps to 2, cruiser to 1, and anything else (destroyer) to 0.
            int size = name.endsWith("battleship") ? 2 : name.endsWith("cruiser") ? 1 : 0;
            boolean wet = !level.getFluidState(at.below()).isEmpty() || !level.getFluidState(at).isEmpty();
            // On or above fluid, the hull is placed at the level's sea level; on dry ground it is
            // lifted 7 blocks. For example, a source at y 70 on land gives y 77.
            BlockPos pos = wet ? new BlockPos(at.getX(), level.getSeaLevel(), at.getZ()) : at.above(7);
            piece = new SitePiece("warship", faction, size, seed, pos, rot, 0);
        } else { // airship_kanmusu / skyfort_abyssal — built 40 blocks above the source
            // The source's own Y is passed separately as the last argument, since the anchor
            // itself is 40 blocks higher.
            piece = new SitePiece("sky", faction, 0, seed, at.above(40), rot, at.getY());
        }
        BoundingBox bb = piece.getBoundingBox();
        // Shifting right by 4 floors block coordinates to chunk coordinates, negatives included.
        // For example, x -1 gives chunk -1 and x 31 gives chunk 1.
        ChunkPos minChunk = new ChunkPos(bb.minX() >> 4, bb.minZ() >> 4);
        ChunkPos maxChunk = new ChunkPos(bb.maxX() >> 4, bb.maxZ() >> 4);
        ChunkPos.rangeClosed(minChunk, maxChunk).forEach(cp -> {
            // Loads or generates the chunk before the piece writes into it.
            level.getChunk(cp.x(), cp.z());
            // Clips placement to this chunk horizontally while leaving the full build height open,
            // so each call writes only the part of the piece inside this column.
            BoundingBox box = new BoundingBox(cp.getMinBlockX(), level.getMinY(), cp.getMinBlockZ(),
                    cp.getMaxBlockX(), level.getMaxY() + 1, cp.getMaxBlockZ());
            piece.postProcess(level, level.structureManager(), level.getChunkSource().getGenerator(),
                    level.getRandom(), box, cp, at);
        });
        // The true flag also broadcasts the message to other operators.
        src.sendSuccess(() -> Component.literal("Built " + name + " at " + at.toShortString())
                .withStyle(ChatFormatting.GOLD), true);
        return 1;
    }

    // facing of the command source -> rotation index (S=0, W=1, N=2, E=3)
    private static int rotOf(CommandSourceStack src) {
        // Yaw is snapped to the nearest horizontal direction. For example, yaw 90 gives WEST and
        // index 1, while SOUTH falls through to 0.
        Direction d = Direction.fromYRot(src.getRotation().y);
        return switch (d) {
            case WEST -> 1;
            case NORTH -> 2;
            case EAST -> 3;
            default -> 0;
        };
    }
}
