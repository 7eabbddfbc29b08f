/*
 * Builds the /shincolle command tree and handles most of its branches, which inspect or change the
 * ship nearest the calling player, list the player's owned ships, or flip a global AI switch.
 * Handlers that need a player resolve it from the command source, so running them from the console
 * fails with a syntax exception. The ship-targeted handlers share nearestShip, which searches a
 * box around the player in the player's own level. The recall, delete and drop-cleanup branches
 * hand off to ShipRecallCommands, which also feeds their UUID suggestions from the ship cache. The
 * static aiStopped flag is the only mutable state here.
 */
package com.brirera.shincolle.command;

import com.brirera.shincolle.config.ShipRuntimeConfig;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.ShipAiDebugLog;
import com.brirera.shincolle.entity.ShipEntity;
import com.brirera.shincolle.entity.combat.AttackType;
import com.brirera.shincolle.entity.progression.ShipLevelAttributes;
import com.brirera.shincolle.entity.state.ShipExpressionState;
import com.brirera.shincolle.particle.EmotionParticles;
import com.brirera.shincolle.particle.ShipEmotion;
import com.brirera.shincolle.ship.ShipCache;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.AABB;

/**
 * /shincolle diagnostics and recovery commands.
 */
public final class ShinColleCommand {
	/**
	 * Permission level checked by each operator-only branch in requires, so a source below it
	 * cannot parse those literals and is not offered them as suggestions.
	 */
	private static final int OP_LEVEL = 2;
	/**
	 * Blocks added on every side of the player's bounding box when nearestShip searches, so the
	 * search cube is about 32 blocks across plus the player's own size.
	 */
	private static final double SEARCH_RANGE = 16.0D;
	private static final int LIST_RANGE = 256;
	/**
	 * Shared by all levels and players; it starts false when the class loads and changes only in
	 * toggleAi.
	 */
	private static boolean aiStopped;

	private ShinColleCommand() {
	}

	/**
	 * Public accessor so code outside the command can consult the flag that toggleAi flips.
	 */
	public static boolean isAiStopped() {
		return aiStopped;
	}

	/** Registers the command trees with the platform dispatcher. */
	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		// One root literal carries every branch. Info, attrs, list, emote and particle are open to
		// any source, and the rest are gated by OP_LEVEL. Integer arguments carry their bounds, so
		// an interval of 0 or 1201 is rejected by the parser before debug runs.
		dispatcher.register(Commands.literal("shincolle")
			.then(Commands.literal("info").executes(ShinColleCommand::info))
			.then(Commands.literal("debug")
				.requires(source -> source.hasPermission(OP_LEVEL))
				.then(Commands.literal("off").executes(context -> debug(context, false, 20)))
				.then(Commands.literal("on").executes(context -> debug(context, true, 20))
					.then(Commands.argument("intervalTicks", IntegerArgumentType.integer(1, 1200))
						.executes(context -> debug(
							context, true, IntegerArgumentType.getInteger(context, "intervalTicks")
						)))))
			.then(Commands.literal("attrs")
				.then(Commands.argument("level", IntegerArgumentType.integer(1))
					.executes(ShinColleCommand::attributes)))
			.then(Commands.literal("list")
				.executes(context -> list(context, 0))
				.then(Commands.argument("page", IntegerArgumentType.integer(1))
					.executes(context -> list(
						context, IntegerArgumentType.getInteger(context, "page") - 1
					))))
			.then(Commands.literal("emote")
				.then(Commands.argument("expression", StringArgumentType.word())
					.suggests((context, builder) -> {
						// Suggestions are the lower-cased expression enum names; emote upper-cases
						// the typed word again, so either spelling resolves.
						for (ShipExpressionState state : ShipExpressionState.values()) {
							builder.suggest(state.name().toLowerCase(Locale.ROOT));
						}
						return builder.buildFuture();
					})
					.executes(ShinColleCommand::emote)))
			.then(Commands.literal("particle")
				.then(Commands.argument("emote", StringArgumentType.word())
					.suggests((context, builder) -> {
						// Offers each emotion's id(), but particle resolves the typed word by
						// upper-casing it and matching the enum constant name, not by comparing it
						// with id().
						for (ShipEmotion emotion : ShipEmotion.values()) {
							builder.suggest(emotion.id());
						}
						return builder.buildFuture();
					})
					.executes(ShinColleCommand::particle)))
			.then(Commands.literal("setowner")
				.requires(source -> source.hasPermission(OP_LEVEL))
				.then(Commands.argument("owner", EntityArgument.player())
					.executes(ShinColleCommand::setOwner)))
			.then(Commands.literal("kill")
				.requires(source -> source.hasPermission(OP_LEVEL))
				// "*" is no word, so every ship in range is its own literal.
				.then(Commands.literal("*")
					.executes(context -> kill(context, "*", 64))
					.then(Commands.argument("range", IntegerArgumentType.integer(1, 256))
						.executes(context -> kill(
							context, "*", IntegerArgumentType.getInteger(context, "range")
						))))
				.then(Commands.argument("ship", StringArgumentType.word())
					.executes(context -> kill(context, StringArgumentType.getString(context, "ship"), 64))
					.then(Commands.argument("range", IntegerArgumentType.integer(1, 256))
						.executes(context -> kill(
							context, StringArgumentType.getString(context, "ship"),
							IntegerArgumentType.getInteger(context, "range")
						)))))
			.then(Commands.literal("stopai")
				.requires(source -> source.hasPermission(OP_LEVEL))
				.executes(ShinColleCommand::toggleAi))
			// Recall: bring a live or cached ship back to the player.
			.then(Commands.literal("get")
				.requires(source -> source.hasPermission(OP_LEVEL))
				.then(Commands.argument("ship", UuidArgument.uuid())
					.suggests((context, builder) -> {
						// Only cached ids are offered. A UUID that is typed by hand is still
						// accepted, which lets get reach a loaded ship that has no cache entry.
						ShipRecallCommands.knownIds(context).forEach(builder::suggest);
						return builder.buildFuture();
					})
					.executes(ShipRecallCommands::get)))
			// Delete: forget a cached ship.
			.then(Commands.literal("del")
				.requires(source -> source.hasPermission(OP_LEVEL))
				.then(Commands.argument("ship", UuidArgument.uuid())
					.suggests((context, builder) -> {
						// Same cache-backed suggestions as get, which fits because delete only
						// acts on cache entries.
						ShipRecallCommands.knownIds(context).forEach(builder::suggest);
						return builder.buildFuture();
					})
					.executes(ShipRecallCommands::delete)))
			.then(Commands.literal("cleardrop")
				.requires(source -> source.hasPermission(OP_LEVEL))
				.executes(context -> ShipRecallCommands.clearDrop(
					context, ShipRecallCommands.DEFAULT_CLEAR_RANGE
				))
				.then(Commands.argument("range", IntegerArgumentType.integer(1, 1024))
					.executes(context -> ShipRecallCommands.clearDrop(
						context, IntegerArgumentType.getInteger(context, "range")
					))))
		);
	}

	/**
	 * The interval reaches ShipAiDebugLog even for "off", where register always supplies 20. The
	 * same number is echoed in the feedback, and the true flag also broadcasts that feedback to
	 * operators.
	 */
	private static int debug(CommandContext<CommandSourceStack> context, boolean enabled, int interval) {
		ShipAiDebugLog.set(enabled, interval);
		context.getSource().sendSuccess(() -> Component.translatable(
			enabled ? "command.shincolle.debug.on" : "command.shincolle.debug.off",
			interval
		), true);
		return Command.SINGLE_SUCCESS;
	}

	/**
	 * The header and health lines are sent for any nearest ship. The progress, resources, state,
	 * owner and attack lines appear only when that ship is a PlayableShipEntity. Returns 0 with a
	 * failure message when no ship is in range, and 1 otherwise.
	 */
	private static int info(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
		ServerPlayer player = context.getSource().getPlayerOrException();
		ShipEntity ship = nearestShip(player);
		if (ship == null) {
			context.getSource().sendFailure(Component.translatable("command.shincolle.no_ship"));
			return 0;
		}
		send(context, Component.translatable(
			"command.shincolle.info.header", ship.getDisplayName(), ship.definition().id()
		));
		send(context, Component.translatable(
			"command.shincolle.info.health", format(ship.getHealth()), format(ship.getMaxHealth())
		));
		if (ship instanceof PlayableShipEntity playable) {
			send(context, Component.translatable(
				"command.shincolle.info.progress", playable.getShipLevel(), playable.getShipExperience()
			));
			send(context, Component.translatable(
				"command.shincolle.info.resources", playable.getGrudge(), playable.getAmmo()
			));
			send(context, Component.translatable(
				"command.shincolle.info.state", playable.moraleState().name(), playable.expression().name(),
				playable.isMarried(), playable.isOrderedToWait()
			));
			// An ownerless ship shows "-" instead of a UUID.
			UUID owner = playable.getOwnerUUID();
			send(context, Component.translatable(
				"command.shincolle.info.owner", owner == null ? "-" : owner.toString()
			));
			send(context, Component.translatable("command.shincolle.info.attacks", supportedAttacks(playable)));
		}
		return Command.SINGLE_SUCCESS;
	}

	/**
	 * Joins the lower-cased names of the supported attack types in enum declaration order. For
	 * example, if only the second and fourth constants are supported, the result is "second,
	 * fourth" in lower case, and if none are supported it is an empty string.
	 */
	private static String supportedAttacks(PlayableShipEntity ship) {
		StringBuilder attacks = new StringBuilder();
		for (AttackType type : AttackType.values()) {
			if (ship.supportsAttack(type)) {
				// The separator is added only once a name is already present, so there is no
				// leading or trailing comma.
				if (!attacks.isEmpty()) {
					attacks.append(", ");
				}
				attacks.append(type.name().toLowerCase(Locale.ROOT));
			}
		}
		return attacks.toString();
	}

	/**
	 * Computes the stats the nearest ship's definition would have at the requested level, without
	 * changing the ship. The level argument has a floor of 1 and no ceiling.
	 */
	private static int attributes(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
		ServerPlayer player = context.getSource().getPlayerOrException();
		ShipEntity ship = nearestShip(player);
		if (ship == null) {
			context.getSource().sendFailure(Component.translatable("command.shincolle.no_ship"));
			return 0;
		}
		int level = IntegerArgumentType.getInteger(context, "level");
		ShipLevelAttributes attributes = ShipLevelAttributes.atLevel(ship.definition(), level);
		send(context, Component.translatable(
			"command.shincolle.attrs", ship.definition().id(), level,
			format(attributes.maxHealth()), format(attributes.attackDamage())
		));
		return Command.SINGLE_SUCCESS;
	}

	/** A row in the player's owned-ship directory. */
	private record ListedShip(UUID id, Component name, int level, String dimension,
			BlockPos position, boolean loaded) {
	}

	/** Lists every ship owned by the player -- loaded entities and cached entries alike. */
	private static int list(CommandContext<CommandSourceStack> context, int page)
			throws CommandSyntaxException {
		ServerPlayer player = context.getSource().getPlayerOrException();
		// Keyed by UUID so that a ship which is both loaded and cached appears once. List.sort is
		// stable, so among ships of equal level the loaded ones, which are inserted first, stay
		// ahead of cached ones.
		Map<UUID, ListedShip> found = new LinkedHashMap<>();
		for (ServerLevel level : player.server.getAllLevels()) {
			for (Entity entity : level.getAllEntities()) {
				// Scans every loaded entity in every dimension and skips ships that also implement
				// Enemy. A ship with a null owner never matches, because equals is called on the
				// player's UUID.
				if (entity instanceof PlayableShipEntity ship && ship.isAlive()
						&& !(ship instanceof Enemy)
						&& player.getUUID().equals(ship.getOwnerUUID())) {
					found.put(ship.getUUID(), new ListedShip(ship.getUUID(), ship.getDisplayName(),
						ship.getShipLevel(), level.dimension().location().toString(),
						ship.blockPosition(), true));
				}
			}
		}
		for (ShipCache.Entry entry : ShipCache.get(player.server).all()) {
			// Cache entries only fill gaps, so for a loaded ship the live level and position win
			// over its snapshot.
			if (player.getUUID().equals(entry.owner()) && !found.containsKey(entry.id())) {
				found.put(entry.id(), new ListedShip(entry.id(), Component.literal(entry.name()),
					entry.level(), entry.dimension(), entry.position(), false));
			}
		}
		List<ListedShip> owned = new ArrayList<>(found.values());
		if (owned.isEmpty()) {
			send(context, Component.translatable("command.shincolle.list.empty"));
			return 0;
		}
		// Highest level first.
		owned.sort(Comparator.comparingInt(ListedShip::level).reversed());
		int pageSize = ShipRuntimeConfig.listPageSize();
		// Ceiling division: 11 ships with a page size of 5 give (11 + 4) / 5 = 3 pages. The
		// requested zero-based page is then clamped to 0..pages-1, so asking for page 9 shows page
		// 3.
		int pages = (owned.size() + pageSize - 1) / pageSize;
		int shown = Math.max(0, Math.min(page, pages - 1));
		send(context, Component.translatable(
			"command.shincolle.list.header", owned.size(), shown + 1, pages
		));
		// The player's current dimension id; entries in any other dimension get their dimension
		// appended.
		String here = player.serverLevel().dimension().location().toString();
		// Only the shown page is walked. With 11 ships, size 5 and page 3, this is index 10 alone,
		// numbered index + 1 = 11, which is a rank across all pages rather than a position on the
		// page.
		for (int index = shown * pageSize; index < Math.min(owned.size(), (shown + 1) * pageSize); ++index) {
			ListedShip ship = owned.get(index);
			MutableComponent line = Component.translatable(
				"command.shincolle.list.entry", index + 1, ship.name(), ship.level(),
				ship.position().toShortString()
			);
			if (!ship.dimension().equals(here)) {
				line.append(" " + ship.dimension());
			}
			// Flags entries that come only from the cache.
			if (!ship.loaded()) {
				line.append(Component.translatable("command.shincolle.list.unloaded"));
			}
			// Clickable id: copies the ship's UUID -- the argument of /shincolle get.
			line.append(Component.literal(" [" + ship.id().toString().substring(0, 8) + "]")
				.withStyle(style -> style.withClickEvent(new ClickEvent(
						ClickEvent.Action.COPY_TO_CLIPBOARD, ship.id().toString()))
					.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
						Component.literal(ship.id().toString())))));
			// Entry lines keep their own styling instead of send's gray, and they are not
			// broadcast to operators.
			context.getSource().sendSuccess(() -> line, false);
		}
		// The command result is the total owned count, not the number of lines shown; an empty
		// directory returns 0.
		return owned.size();
	}

	/**
	 * The word is matched case-insensitively against the enum constant names. An unknown word
	 * fails before any ship lookup, so that message appears even when no ship is nearby.
	 */
	private static int emote(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
		ServerPlayer player = context.getSource().getPlayerOrException();
		String name = StringArgumentType.getString(context, "expression").toUpperCase(Locale.ROOT);
		ShipExpressionState expression;
		try {
			expression = ShipExpressionState.valueOf(name);
		} catch (IllegalArgumentException unknownExpression) {
			context.getSource().sendFailure(Component.translatable("command.shincolle.emote.unknown", name));
			return 0;
		}
		// Only the single nearest ShipEntity is considered. If it is not playable the command
		// fails, even when a playable ship is slightly farther away.
		if (!(nearestShip(player) instanceof PlayableShipEntity playable)) {
			context.getSource().sendFailure(Component.translatable("command.shincolle.no_ship"));
			return 0;
		}
		playable.startExpression(expression);
		send(context, Component.translatable(
			"command.shincolle.emote.applied", playable.getDisplayName(), expression.name()
		));
		return Command.SINGLE_SUCCESS;
	}

	/**
	 * Emits an emote particle at the nearest ship (from its emote height), or at the player as a
	 * fallback.
	 */
	private static int particle(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
		ServerPlayer player = context.getSource().getPlayerOrException();
		String id = StringArgumentType.getString(context, "emote").toUpperCase(Locale.ROOT);
		ShipEmotion emotion;
		try {
			emotion = ShipEmotion.valueOf(id);
		} catch (IllegalArgumentException unknownEmotion) {
			context.getSource().sendFailure(Component.translatable("command.shincolle.particle.unknown", id));
			return 0;
		}
		ShipEntity ship = nearestShip(player);
		// Falls back to the player as the host when nearestShip finds nothing.
		LivingEntity host = ship != null ? ship : player;
		// Playable ships supply their own emote height. Any other host, including the player, uses
		// a quarter of its bounding-box height.
		float height = host instanceof PlayableShipEntity playable
			? playable.emoteHeight() : host.getBbHeight() * 0.25F;
		// The fifth argument is 1 when the player is the host and 0 when a ship is. The host's
		// current position is passed as well.
		EmotionParticles.send(
			player.serverLevel(), host, emotion, height, ship == null ? 1 : 0, 64.0D, host.position()
		);
		send(context, Component.translatable("command.shincolle.particle.spawned", emotion.id()));
		return Command.SINGLE_SUCCESS;
	}

	/**
	 * Reassigns the nearest ship to the named player, who need not be the sender. The same
	 * nearest-must-be-playable rule as emote applies.
	 */
	private static int setOwner(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
		ServerPlayer sender = context.getSource().getPlayerOrException();
		ServerPlayer owner = EntityArgument.getPlayer(context, "owner");
		if (!(nearestShip(sender) instanceof PlayableShipEntity playable)) {
			context.getSource().sendFailure(Component.translatable("command.shincolle.no_ship"));
			return 0;
		}
		playable.setOwnerUUID(owner.getUUID());
		send(context, Component.translatable(
			"command.shincolle.setowner", playable.getDisplayName(), owner.getName()
		));
		return Command.SINGLE_SUCCESS;
	}

	/**
	 * Discards, rather than kills, every ShipEntity inside the player's box inflated by range on
	 * all sides, vertically too. A ship qualifies when its definition id equals the lower-cased
	 * name, or in every case when the name is "*". With the default 64 the box is about 129 blocks
	 * wide plus the player's width. Zero matches still send the success message, but the command
	 * returns 0.
	 */
	private static int kill(CommandContext<CommandSourceStack> context, String name, int range)
			throws CommandSyntaxException {
		ServerPlayer player = context.getSource().getPlayerOrException();
		String id = name.toLowerCase(Locale.ROOT);
		AABB area = player.getBoundingBox().inflate(range);
		List<ShipEntity> matches = player.serverLevel().getEntitiesOfClass(
			ShipEntity.class, area,
			ship -> "*".equals(id) || ship.definition().id().equals(id)
		);
		matches.forEach(Entity::discard);
		send(context, Component.translatable("command.shincolle.kill", matches.size(), id, range));
		return matches.size();
	}

	/**
	 * Each call flips the flag, so a second run restores the earlier state; the message reports
	 * the new value.
	 */
	private static int toggleAi(CommandContext<CommandSourceStack> context) {
		aiStopped = !aiStopped;
		send(context, Component.translatable("command.shincolle.stopai", aiStopped));
		return Command.SINGLE_SUCCESS;
	}

	/**
	 * Returns the ShipEntity with the smallest squared distance to the player among those in the
	 * inflated box, or null if there are none. The box is a cube, so a ship near a corner can be
	 * about 16 × √3 ≈ 27.7 blocks away and still be chosen.
	 */
	private static ShipEntity nearestShip(ServerPlayer player) {
		return player.serverLevel().getEntitiesOfClass(
			ShipEntity.class, player.getBoundingBox().inflate(SEARCH_RANGE)
		).stream().min(Comparator.comparingDouble(player::distanceToSqr)).orElse(null);
	}

	private static void send(CommandContext<CommandSourceStack> context, Component message) {
		// The message is copied before it is styled gray, so the Component passed in keeps its own
		// style. This feedback is not broadcast to operators.
		context.getSource().sendSuccess(() -> message.copy().withStyle(ChatFormatting.GRAY), false);
	}

	private static String format(double value) {
		// Root locale keeps the decimal point a dot whatever the server locale is; for example,
		// 20.0 becomes "20.00" and 3.14159 becomes "3.14".
		return String.format(Locale.ROOT, "%.2f", value);
	}
}
