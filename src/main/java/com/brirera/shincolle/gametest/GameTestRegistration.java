/*
 * Mod-bus subscriber that registers the GameTests and exposes an item handler capability on
 * vanilla sign block entities for tests.
 */
package com.brirera.shincolle.gametest;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.items.IItemHandler;

@EventBusSubscriber(modid = "shincolle", bus = EventBusSubscriber.Bus.MOD)
public final class GameTestRegistration
{
	private GameTestRegistration() { }

	@SubscribeEvent
	public static void registerTestCapabilities(final RegisterCapabilitiesEvent event)
	{
		event.registerBlockEntity(
			Capabilities.ItemHandler.BLOCK, BlockEntityType.SIGN,
			(blockEntity, side) -> signItemHandler(blockEntity, side));
	}

	@SubscribeEvent
	public static void register(final RegisterGameTestsEvent event)
	{
		ShinColleRegistryGameTests.register(event);
	}

	/**
	 * The handler is looked up by the sign's block position in TaskSettingsGameTests.TEST_PORTS,
	 * so a test decides which signs act as item ports by putting entries there.
	 */
	private static IItemHandler signItemHandler(final SignBlockEntity sign, final Direction side)
	{
		return TaskSettingsGameTests.TEST_PORTS.get(sign.getBlockPos());
	}
}
