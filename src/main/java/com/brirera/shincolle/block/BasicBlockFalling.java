package com.brirera.shincolle.block;

import com.brirera.shincolle.compat.LegacyBlockSetup;
import com.brirera.shincolle.compat.Material;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.FallingBlock;

/** Legacy block that falls like sand. */
public class BasicBlockFalling extends FallingBlock implements ILegacyBlock
{
	private String legacyName;

	public BasicBlockFalling(Material material)
	{
		super(LegacyBlockSetup.props(material));
	}

	/** The block has no configurable properties, so the codec gives this instance. */
	@Override
	protected MapCodec<? extends FallingBlock> codec()
	{
		return MapCodec.unit(this);
	}

	@Override
	public String getLegacyName()
	{
		return legacyName;
	}

	@Override
	public void setLegacyName(String name)
	{
		legacyName = name;
	}
}
