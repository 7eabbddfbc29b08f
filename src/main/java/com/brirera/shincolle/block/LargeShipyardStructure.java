package com.brirera.shincolle.block;

import com.brirera.shincolle.blockentity.ShipyardPartBlockEntity;
import com.brirera.shincolle.init.ModBlocks;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Multiblock rules for the large shipyard: a 3x3x3 area whose top-centre block is
 * the master. Members link to the master via ShipyardPartBlockEntity and flip
 * their `mbs` state property to 1.
 */
public final class LargeShipyardStructure {

	/**
	 * Only 0 and 1 are written in this class: form sets 1 and reset sets 0.
	 */
	public static final IntegerProperty MBS = IntegerProperty.create("mbs", 0, 2);

	private static final int OTHER = -1;
	private static final int POLYMETAL = 1;
	private static final int GRUDGE = 2;

	/** [x][y][z] pattern; y runs from two below the master up to the master's layer. */
	private static final int[][][] PATTERN = {
			{{ POLYMETAL, POLYMETAL, POLYMETAL }, { POLYMETAL, OTHER, POLYMETAL }, { OTHER, OTHER, OTHER }},
			{{ POLYMETAL, POLYMETAL, POLYMETAL }, { OTHER, OTHER, OTHER }, { OTHER, GRUDGE, OTHER }},
			{{ POLYMETAL, POLYMETAL, POLYMETAL }, { POLYMETAL, OTHER, POLYMETAL }, { OTHER, OTHER, OTHER }},
	};

	private LargeShipyardStructure() {}

	/**
	 * Whether the 3x3x3 area around {@code master} matches the multiblock and no
	 * polymetal or grudge block in it is already joined to a master.
	 */
	public static boolean canForm(final Level level, final BlockPos master) {
		// The pattern reaches two layers below the master, so a master that close to the world
		// bottom cannot hold the structure.
		if (master.getY() - 2 < level.getMinBuildHeight()) return false;
		for (int x = 0; x < 3; x++) {
			for (int y = 0; y < 3; y++) {
				for (int z = 0; z < 3; z++) {
					// Index to offset is (x-1, y-2, z-1). For example, PATTERN[1][2][1] maps to
					// (0,0,0), so the master itself must be the compressed grudge block.
					final BlockPos pos = master.offset(x - 1, y - 2, z - 1);
					final Block block = level.getBlockState(pos).getBlock();
					// Any block that is neither polymetal nor grudge counts as OTHER, so OTHER
					// slots accept anything except those two.
					final int type = block == ModBlocks.POLYMETAL_BLOCK.get() ? POLYMETAL
							: block == ModBlocks.COMPRESSED_GRUDGE_BLOCK.get() ? GRUDGE : OTHER;
					if (type != PATTERN[x][y][z]) return false;
					// Only polymetal and grudge slots are checked for an existing master, which
					// stops two shipyards from sharing a block.
					if (type != OTHER && level.getBlockEntity(pos) instanceof ShipyardPartBlockEntity part
							&& part.hasMaster()) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/** Links every part in the 3x3x3 area to the master and lights up {@code mbs=1}. */
	public static void form(final Level level, final BlockPos master) {
		forEachPart(level, master, part -> {
			part.join(master);
			setMbs(level, part.getBlockPos(), 1);
		});
	}

	/** Severs the links and drops every blockstate {@code mbs} back to 0. */
	public static void reset(final Level level, final BlockPos master) {
		forEachPart(level, master, part -> {
			part.leave();
			setMbs(level, part.getBlockPos(), 0);
		});
	}

	public static void setMbs(final Level level, final BlockPos pos, final int value) {
		final BlockState state = level.getBlockState(pos);
		// Blocks without the property are skipped, and an unchanged value skips a redundant block
		// update.
		if (state.hasProperty(MBS) && state.getValue(MBS) != value) {
			level.setBlock(pos, state.setValue(MBS, value), Block.UPDATE_ALL);
		}
	}

	private static void forEachPart(final Level level, final BlockPos master,
			final Consumer<ShipyardPartBlockEntity> action) {
		// Both corners are inclusive, giving 27 positions. The iterated position is reused between
		// steps, so callbacks take the position from the block entity.
		for (final BlockPos pos : BlockPos.betweenClosed(master.offset(-1, -2, -1), master.offset(1, 0, 1))) {
			if (level.getBlockEntity(pos) instanceof ShipyardPartBlockEntity part) {
				action.accept(part);
			}
		}
	}
}
