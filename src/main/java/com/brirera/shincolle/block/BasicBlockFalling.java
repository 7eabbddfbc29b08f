package com.brirera.shincolle.block;

import com.brirera.shincolle.compat.LegacyBlockSetup;
import com.brirera.shincolle.compat.Material;

import net.minecraft.world.level.block.FallingBlock;

/** Legacy block that falls like sand. */
public class BasicBlockFalling extends FallingBlock implements ILegacyBlock
{
	private String legacyName;

	public BasicBlockFalling(Material material)
	{
		super(LegacyBlockSetup.props(material));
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
