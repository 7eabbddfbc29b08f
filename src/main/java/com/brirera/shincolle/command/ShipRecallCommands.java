package com.brirera.shincolle.command;

import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.item.ShipSpawnEggItem;
import com.brirera.shincolle.ship.ShipCache;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Recall and cleanup commands for ship entities. */
final class ShipRecallCommands {
	/** A cached ship qualifies for get only within this squared distance of its snapshot position, in its snapshot dimension. */
	private static final double RECALL_RANGE_SQUARED = 64.0D * 64.0D;
	static final int DEFAULT_CLEAR_RANGE = 128;

	private ShipRecallCommands() {
	}

	/**
	 * get: bring a ship to the player -- a loaded entity in the player's dimension, else a
	 * recreation from its cache snapshot when in the same dimension near the snapshot position.
	 */
	static int get(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
		ServerPlayer player = context.getSource().getPlayerOrException();
		UUID id = UuidArgument.getUuid(context, "ship");
		ServerLevel here = player.serverLevel();
		// A loaded entity takes priority over the cache, so no second entity with the same UUID is
		// created from a snapshot.
		PlayableShipEntity live = loaded(player, id);
		if (live != null) {
			// Loaded ships are never pulled across dimensions.
			if (live.level() != here) {
				return fail(context, "command.shincolle.get.world");
			}
			bringTo(live, player);
			return success(context, Component.translatable(
				"command.shincolle.get.moved", live.getDisplayName()
			));
		}
		ShipCache.Entry cached = ShipCache.get(player.server).find(id).orElse(null);
		if (cached == null) {
			return fail(context, "command.shincolle.get.unknown");
		}
		if (!cached.dimension().equals(here.dimension().location().toString())) {
			return fail(context, "command.shincolle.get.world");
		}
		// The bound is exclusive: a snapshot exactly 64 blocks away is too far.
		if (player.blockPosition().distSqr(cached.position()) >= RECALL_RANGE_SQUARED) {
			return fail(context, "command.shincolle.get.far");
		}
		// Copied so that adding "id" leaves the stored snapshot unchanged. EntityType.create reads
		// the entity type from "id".
		CompoundTag tag = cached.data().copy();
		tag.putString("id", cached.type());
		Entity entity = EntityType.create(tag, here).orElse(null);
		// An unknown type, or one that is not a playable ship, fails like an unknown id.
		if (!(entity instanceof PlayableShipEntity ship)) {
			return fail(context, "command.shincolle.get.unknown");
		}
		here.addFreshEntity(ship);
		bringTo(ship, player);
		return success(context, Component.translatable(
			"command.shincolle.get.spawned", ship.getDisplayName()
		));
	}

	/** del: forget a cached ship. Only the cache entry is removed -- a live copy survives. */
	static int delete(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
		UUID id = UuidArgument.getUuid(context, "ship");
		// remove reports false when no entry has this id.
		if (!ShipCache.get(context.getSource().getServer()).remove(id)) {
			return fail(context, "command.shincolle.get.unknown");
		}
		return success(context, Component.translatable("command.shincolle.del.done", id.toString()));
	}

	/**
	 * cleardrop: discard invulnerable ship spawn-egg items within the given horizontal range of
	 * the player, over the full build height.
	 */
	static int clearDrop(CommandContext<CommandSourceStack> context, int range)
			throws CommandSyntaxException {
		ServerPlayer player = context.getSource().getPlayerOrException();
		ServerLevel level = player.serverLevel();
		// With range 128 the box is 256 by 256 blocks wide and spans the whole build height.
		AABB area = new AABB(
			player.getX() - range, level.getMinBuildHeight(), player.getZ() - range,
			player.getX() + range, level.getMaxBuildHeight(), player.getZ() + range
		);
		// Only invulnerable spawn-egg drops are removed. Ordinary dropped eggs stay.
		List<ItemEntity> eggs = level.getEntitiesOfClass(ItemEntity.class, area, item ->
			item.getItem().getItem() instanceof ShipSpawnEggItem && item.isInvulnerable()
		);
		eggs.forEach(Entity::discard);
		return success(context, Component.translatable(
			"command.shincolle.cleardrop.done", eggs.size()
		));
	}

	/** The loaded, living ship entity carrying this id, across every dimension of the server. */
	private static PlayableShipEntity loaded(ServerPlayer player, UUID id) {
		// Returns the first living match. Dead entities are ignored.
		for (ServerLevel level : player.server.getAllLevels()) {
			if (level.getEntity(id) instanceof PlayableShipEntity ship && ship.isAlive()) {
				return ship;
			}
		}
		return null;
	}

	/** Moves a ship to the player in an orderly state, and refreshes its cache entry. */
	private static void bringTo(PlayableShipEntity ship, ServerPlayer player) {
		// A passenger's position follows its vehicle, so it must dismount before moveTo.
		ship.stopRiding();
		ship.setTarget(null);
		ship.setDeltaMovement(Vec3.ZERO);
		// The ship is placed half a block above the player's feet.
		ship.moveTo(player.getX(), player.getY() + 0.5D, player.getZ(), ship.getYRot(), ship.getXRot());
		// Recall interrupts orders: otherwise a waiting ship would stand exactly where it was.
		ship.setOrderedToWait(false);
		// Give the ship a position command at the player's block.
		ship.startPositionCommand(player.blockPosition(), true);
		// Refreshes the snapshot so its position is now beside the player.
		ShipCache.get(player.server).record(ship);
	}

	private static int fail(CommandContext<CommandSourceStack> context, String key) {
		context.getSource().sendFailure(Component.translatable(key));
		return 0;
	}

	private static int success(CommandContext<CommandSourceStack> context, Component message) {
		context.getSource().sendSuccess(() -> message, true);
		return Command.SINGLE_SUCCESS;
	}

	/** Suggestions for the ship argument: every cached id. */
	static Stream<String> knownIds(CommandContext<CommandSourceStack> context) {
		return ShipCache.get(context.getSource().getServer()).all().stream()
			.map(entry -> entry.id().toString());
	}
}
