package com.brirera.shincolle.spawn;

/** Decides whether the marriage-ring requirement lets a spawn happen. */
public final class RingGatePolicy {

	private RingGatePolicy() { }

	public static boolean allowsSpawn(boolean ringGateEnabled, boolean playerHasRing) {
		// With the gate off, everyone passes. With it on, only ring holders pass.
		return !ringGateEnabled || playerHasRing;
	}
}
