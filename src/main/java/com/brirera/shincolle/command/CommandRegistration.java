/*
 * Hooks command registration onto the game-event bus: when the platform fires its
 * register-commands event, both command trees are added to the one dispatcher that event supplies.
 */
package com.brirera.shincolle.command;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Registers the mod's command trees on the game-event bus. */
@EventBusSubscriber(modid = "shincolle", bus = EventBusSubscriber.Bus.GAME)
public final class CommandRegistration {
	private CommandRegistration() {
	}

	@SubscribeEvent
	public static void registerCommands(RegisterCommandsEvent event) {
		ShinColleCommand.register(event.getDispatcher());
		TeamCommand.register(event.getDispatcher());
	}
}
