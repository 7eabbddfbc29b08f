package com.brirera.shincolle.gametest;

import com.electronwill.nightconfig.core.CommentedConfig;

import net.neoforged.neoforge.common.ModConfigSpec;

final class GameTestConfigIsolation
{
	private GameTestConfigIsolation() { }

	/**
	 * This is called for each config spec during isolated GameTest start-up. The spec is moved onto
	 * an in-memory config of its defaults, so test changes never reach the config files.
	 */
	static void detach(final ModConfigSpec spec)
	{
		spec.acceptConfig(CommentedConfig.inMemory());
	}
}
