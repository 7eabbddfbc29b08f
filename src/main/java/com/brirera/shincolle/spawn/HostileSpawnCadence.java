package com.brirera.shincolle.spawn;

/** Decides on which player ticks hostile spawning is evaluated; holds no state. */
public final class HostileSpawnCadence {

	public static final int PERIOD_TICKS = 128;

	private HostileSpawnCadence() { }

	public static boolean isEvaluationTick(int playerTickCount) {
		// Tick 0 is excluded, so evaluation runs on ticks 128, 256, and so on.
		return playerTickCount > 0 && playerTickCount % PERIOD_TICKS == 0;
	}
}
