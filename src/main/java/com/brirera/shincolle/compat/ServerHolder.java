package com.brirera.shincolle.compat;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.MinecraftServer;

/**
 * Stand-in for the removed legacy {@code FMLCommonHandler.getMinecraftServerInstance()}. Captures the
 * running {@link MinecraftServer} statically when it starts and clears it once it has stopped.
 */
public final class ServerHolder {

	private static MinecraftServer server;

	private ServerHolder() {
	}

	/** Register the server lifecycle listeners. */
	public static void init() {
		// Set on starting rather than started, so code running during startup already sees the
		// server.
		ServerLifecycleEvents.SERVER_STARTING.register(s -> server = s);
		// Cleared only once the server has stopped, so server() still returns it while stopping.
		ServerLifecycleEvents.SERVER_STOPPED.register(s -> server = null);
	}

	/** The running server, or {@code null} outside a started, non-stopped server. */
	public static MinecraftServer server() {
		return server;
	}
}
