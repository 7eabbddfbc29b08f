/*
 * Three resonite blocks built by one private constructor through the ore, deepslateOre and storage
 * factories. Each factory copies the vanilla block properties of a diamond ore, deepslate diamond
 * ore or amethyst block and sets its own light level. The ore flag decides whether breaking the
 * block also pops experience, on top of the normal drops.
 */
package com.brirera.shincolle.block;

import com.brirera.shincolle.compat.LegacyBlockSetup;
import com.brirera.shincolle.compat.LegacyEnchant;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** resonite ores and storage block */
public class BlockResonite extends BasicBlock
{

	/**
	 * Each broken ore yields between 2 and 5 experience, inclusive.
	 */
	private static final UniformInt XP = UniformInt.of(2, 5);

	/**
	 * True for both ore factories and false for the storage block.
	 */
	private final boolean ore;

	/**
	 * Private, so the three factories are the only way to build one and to pair each name with its
	 * properties.
	 */
	private BlockResonite(String name, BlockBehaviour.Properties props, boolean ore)
	{
		super(props);
		this.ore = ore;
		setUnlocalizedName(name);
		setRegistryName(name);
	}

	/** resonite ore */
	public static BlockResonite ore()
	{
		return new BlockResonite("BlockResoniteOre", LegacyBlockSetup.copy(Blocks.DIAMOND_ORE).lightLevel((s) -> 3), true);
	}

	/** deepslate resonite ore */
	public static BlockResonite deepslateOre()
	{
		return new BlockResonite("BlockDeepslateResoniteOre", LegacyBlockSetup.copy(Blocks.DEEPSLATE_DIAMOND_ORE).lightLevel((s) -> 3), true);
	}

	/** resonite storage block */
	public static BlockResonite storage()
	{
		return new BlockResonite("BlockResonite", LegacyBlockSetup.copy(Blocks.AMETHYST_BLOCK).strength(5, 6).lightLevel((s) -> 6), false);
	}

	/** ores drop experience, unless mined with silk touch */
	@Override
	public void spawnAfterBreak(BlockState state, ServerLevel world, BlockPos pos, ItemStack tool, boolean dropXp)
	{
		// The normal break handling runs first; the experience below is added on top of it.
		super.spawnAfterBreak(state, world, pos, tool, dropXp);

		// Experience needs an ore block, the caller's dropXp flag, and a tool without silk touch;
		// LegacyEnchant.level returning 0 means no silk touch.
		if (ore && dropXp && LegacyEnchant.level(tool, Enchantments.SILK_TOUCH) == 0) {
			popExperience(world, pos, XP.sample(world.getRandom()));
		}
	}

}
