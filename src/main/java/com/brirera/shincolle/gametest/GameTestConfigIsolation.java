package com.brirera.shincolle.gametest;

import net.neoforged.neoforge.common.ModConfigSpec;

final class GameTestConfigIsolation
{
	private GameTestConfigIsolation() { }

	/**
	 * This is called for each config spec during isolated GameTest start-up.
	 */
	static void detach(final ModConfigSpec spec)
	{
	}
}
