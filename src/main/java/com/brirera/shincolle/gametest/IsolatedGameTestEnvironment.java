/*
 * Game-bus hooks for isolated GameTest runs, gated by JVM system properties read through
 * Boolean.getBoolean, which is true only when the property equals "true" ignoring case. Join,
 * death, damage and removal events write tagged diagnostic log lines when both the isolation and
 * diagnostics properties are set, and joins are also handed to MovementFixtureCleanup whenever the
 * GameTest server property is set. On server start the listed config specs move to memory, test
 * listeners and ordering are applied, the overworld is checked to be air-only flat terrain without
 * structures, and spawning, weather and daylight cycling are switched off.
 */
package com.brirera.shincolle.gametest;

import com.brirera.shincolle.config.HostileAttributeConfig;
import com.brirera.shincolle.config.HostileSpawnConfig;
import com.brirera.shincolle.config.LogisticsConfig;
import com.brirera.shincolle.config.MarriageRingConfig;
import com.brirera.shincolle.config.ShipAttributeConfig;
import com.brirera.shincolle.config.ShipConstructionConfig;
import com.brirera.shincolle.config.ShipLifecycleConfig;
import com.brirera.shincolle.config.ShipPresentationConfig;
import com.brirera.shincolle.config.ShipRuntimeConfig;
import com.brirera.shincolle.config.ShipTaskConfig;
import com.brirera.shincolle.config.ShipTeamConfig;
import com.brirera.shincolle.config.ShipVisualConfig;
import com.brirera.shincolle.config.VolcanoCoreConfig;
import com.brirera.shincolle.entity.InazumaEntity;
import com.brirera.shincolle.entity.ShipEntity;
import com.mojang.logging.LogUtils;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * Isolation and diagnostics are switched on through JVM system properties.
 */
@EventBusSubscriber(modid = "shincolle", bus = EventBusSubscriber.Bus.GAME)
public final class IsolatedGameTestEnvironment
{
	@SubscribeEvent
	public static void onFixtureGeneration(final EntityJoinLevelEvent event)
	{
		if (Boolean.getBoolean("shincolle.isolatedGameTest")
			&& Boolean.getBoolean("shincolle.movementDiagnostics")
			&& (event.getEntity() instanceof InazumaEntity || event.getEntity() instanceof AbstractArrow))
		{
			// Walks the current stack to the first frame in ShinColleRegistryGameTests, giving
			// method:line of the fixture code that spawned the entity, or outside_registry_fixture
			// when no such frame is on the stack.
			final String caller = StackWalker.getInstance().walk(frames -> frames
				.filter(frame -> frame.getClassName().equals(ShinColleRegistryGameTests.class.getName()))
				.map(frame -> frame.getMethodName() + ":" + frame.getLineNumber())
				.findFirst().orElse("outside_registry_fixture"));
			LogUtils.getLogger().info(
				"FIXTURE_JOIN entity={} identity={} position={} caller={}",
				event.getEntity().getUUID(), event.getEntity(), event.getEntity().position(), caller);
		}
		// This check is independent of the diagnostics properties: on a GameTest server every
		// entity joining a server level is recorded, including ones spawned outside any test.
		if (Boolean.getBoolean("forge.gameTestServer")
			&& event.getLevel() instanceof final ServerLevel level)
		{
			MovementFixtureCleanup.trackGenerated(level, event.getEntity());
		}
	}

	@SubscribeEvent
	public static void onDiagnosticDeath(final LivingDeathEvent event)
	{
		if (Boolean.getBoolean("shincolle.isolatedGameTest")
			&& Boolean.getBoolean("shincolle.movementDiagnostics")
			&& event.getEntity() instanceof InazumaEntity)
		{
			// The trailing Throwable has no placeholder, so the logger prints its stack trace,
			// showing which code path killed the entity.
			LogUtils.getLogger().info(
				"COMBAT_DEATH entity={} position={} source={}",
				event.getEntity().getUUID(), event.getEntity().position(),
				event.getSource().getMsgId(),
				new Throwable("Diagnostic death caller"));
		}
	}

	@SubscribeEvent
	public static void onDiagnosticDamage(final LivingDamageEvent.Post event)
	{
		if (Boolean.getBoolean("shincolle.isolatedGameTest")
			&& Boolean.getBoolean("shincolle.movementDiagnostics")
			&& event.getEntity() instanceof InazumaEntity)
		{
			LogUtils.getLogger().info(
				"COMBAT_DAMAGE entity={} position={} source={} direct={} attacker={} amount={} health={}",
				event.getEntity().getUUID(), event.getEntity().position(),
				event.getSource().getMsgId(),
				event.getSource().getDirectEntity(), event.getSource().getEntity(),
				event.getNewDamage(), event.getEntity().getHealth());
		}
	}

	@SubscribeEvent
	public static void onEntityLeave(final EntityLeaveLevelEvent event)
	{
		// Only hostile ship entities removed before their first tick are logged, with a stack
		// trace of the removal, to show what removes enemies right after they spawn.
		if (Boolean.getBoolean("shincolle.isolatedGameTest")
			&& Boolean.getBoolean("shincolle.movementDiagnostics")
			&& event.getEntity() instanceof ShipEntity
			&& event.getEntity() instanceof Enemy
			&& event.getEntity().tickCount == 0)
		{
			LogUtils.getLogger().info(
				"COMBAT_REMOVAL zeroTick entity={} position={} reason={}",
				event.getEntity().getUUID(), event.getEntity().position(),
				event.getEntity().getRemovalReason(),
				new Throwable("Diagnostic removal caller"));
		}
	}

	@SubscribeEvent
	public static void onServerStarted(final ServerStartedEvent event)
	{
		if (!Boolean.getBoolean("shincolle.isolatedGameTest")) { return; }

		final MinecraftServer server = event.getServer();
		// Detaching must happen before HostileSpawnConfig.ENABLED.set below, so that write lands
		// in the in-memory config instead of the file-backed one.
		for (final ModConfigSpec spec : List.of(HostileSpawnConfig.SPEC, ShipTeamConfig.SPEC,
			ShipConstructionConfig.SPEC, VolcanoCoreConfig.SPEC, ShipLifecycleConfig.SPEC,
			ShipAttributeConfig.SPEC, MarriageRingConfig.SPEC, LogisticsConfig.SPEC,
			ShipPresentationConfig.SPEC, ShipVisualConfig.SPEC, ShipTaskConfig.SPEC,
				ShipRuntimeConfig.SPEC, HostileAttributeConfig.SPEC))
		{
			GameTestConfigIsolation.detach(spec);
		}
		LogUtils.getLogger().info("GAMETEST_CONFIG isolated=true storage=independent_memory");
		GameTestBarriers.apply(server);
		SeededGameTestOrder.apply(server);
		final ServerLevel level = server.overworld();
		final ChunkGenerator generator = level.getChunkSource().getGenerator();
		// Air-only means no layer has a non-air block state, so an empty layer list also passes;
		// any generator that is not a FlatLevelSource fails the check.
		final boolean boundedAir = generator instanceof final FlatLevelSource flat
			&& !flat.settings().getLayersInfo().stream().anyMatch(layer -> !layer.getBlockState().isAir())
			&& !server.getWorldData().worldGenOptions().generateStructures();
		if (!boundedAir)
		{
			// The message reports the generator class, its layers when it is flat, and the
			// structure setting.
			throw new IllegalStateException("Isolated GameTest requires air-only flat generation "
				+ "without structures; generator=" + generator.getClass().getName()
				+ (generator instanceof final FlatLevelSource flat
					? " layers=" + flat.settings().getLayersInfo() : "")
				+ " structures=" + server.getWorldData().worldGenOptions().generateStructures());
		}
		level.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, server);
		level.getGameRules().getRule(GameRules.RULE_WEATHER_CYCLE).set(false, server);
		level.getGameRules().<GameRules.BooleanValue>getRule(GameRules.RULE_DAYLIGHT).set(false, server);
		// The mod's hostile spawning has its own switch in HostileSpawnConfig, set here alongside
		// the vanilla mob spawning rule.
		HostileSpawnConfig.ENABLED.set(false);
		// The summary reads each value back after setting it, so the log confirms the applied
		// state rather than the intended one.
		LogUtils.getLogger().info(
			"GAMETEST_ENV isolated=true generator={} airOnly=true structures={} mobSpawning={} "
				+ "customHostileSpawn={} diagnostics={}",
			generator.getClass().getSimpleName(),
			server.getWorldData().worldGenOptions().generateStructures(),
			level.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING),
			HostileSpawnConfig.ENABLED.get(), Boolean.getBoolean("shincolle.movementDiagnostics"));
	}
}
