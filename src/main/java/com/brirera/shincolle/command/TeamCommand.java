/*
 * Registers the "/shincolle team" command tree, whose handlers take the calling player, act on the
 * server's ShipTeams store and turn each ShipTeams.Result into chat feedback. Every subcommand
 * except info and list sends its result through report. On OK, report pushes TeamSync to all
 * players; on any other result it sends a red message keyed by the result name. Cooldowns use
 * overworld game-time ticks and are shown as seconds by dividing by 20. Every handler needs a
 * player source, because getPlayerOrException throws a CommandSyntaxException for any other
 * source.
 */
package com.brirera.shincolle.command;

import com.brirera.shincolle.config.ShipTeamConfig;
import com.brirera.shincolle.team.ShipTeams;
import com.brirera.shincolle.team.ShipTeams.Team;
import com.brirera.shincolle.team.TeamSync;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class TeamCommand {
	private TeamCommand() {}

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		// greedyString lets a team name take the rest of the input, spaces included. The four
		// relation subcommands share one builder and differ only in the ShipTeams method passed
		// in.
		dispatcher.register(Commands.literal("shincolle")
				.then(Commands.literal("team")
						.executes(TeamCommand::info)
						.then(Commands.literal("list").executes(TeamCommand::list))
						.then(Commands.literal("create").then(Commands.argument("name", StringArgumentType.greedyString())
								.executes(TeamCommand::create)))
						.then(Commands.literal("rename").then(Commands.argument("name", StringArgumentType.greedyString())
								.executes(TeamCommand::rename)))
						.then(Commands.literal("disband").executes(TeamCommand::disband))
						.then(relation("ally", ShipTeams::addAlly))
						.then(relation("unally", ShipTeams::removeAlly))
						.then(relation("ban", ShipTeams::addBan))
						.then(relation("unban", ShipTeams::removeBan))));
	}

	/**
	 * Builds "<name> <leader>", where leader is a game-profile argument that can resolve to
	 * several profiles. The literal name is also the action that selects the success translation
	 * key.
	 */
	private static LiteralArgumentBuilder<CommandSourceStack> relation(String name, Operation operation) {
		return Commands.literal(name).then(Commands.argument("leader", GameProfileArgument.gameProfile())
				.executes(ctx -> relate(ctx, name, operation)));
	}

	private static ShipTeams teams(CommandContext<CommandSourceStack> ctx) {
		return ShipTeams.get(ctx.getSource().getServer());
	}

	/**
	 * Overworld game time is the one clock for cooldowns: both the timestamps given to create and
	 * disband and the remaining-time queries in info and report read it.
	 */
	private static long now(CommandContext<CommandSourceStack> ctx) {
		return ctx.getSource().getServer().overworld().getGameTime();
	}

	private static int create(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		ServerPlayer player = ctx.getSource().getPlayerOrException();
		String name = StringArgumentType.getString(ctx, "name");
		// The cooldown length comes from config, and the store decides whether the player may
		// create a team yet.
		ShipTeams.Result result = teams(ctx).create(player.getUUID(), player.getGameProfile().getName(), name, now(ctx),
				ShipTeamConfig.teamCooldownTicks());
		return report(ctx, result, "create", name);
	}

	private static int rename(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		ServerPlayer player = ctx.getSource().getPlayerOrException();
		String name = StringArgumentType.getString(ctx, "name");
		return report(ctx, teams(ctx).rename(player.getUUID(), name), "rename", name);
	}

	private static int disband(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		ServerPlayer player = ctx.getSource().getPlayerOrException();
		return report(ctx,
				teams(ctx).disband(player.getUUID(), now(ctx), ShipTeamConfig.teamCooldownTicks()),
				"disband", "");
	}

	/**
	 * Applies the operation once per resolved profile and reports each result on its own line. The
	 * sum counts successes, because report returns 1 only for OK; a selector matching three
	 * players where two succeed returns 2.
	 */
	private static int relate(CommandContext<CommandSourceStack> ctx, String action, Operation operation)
			throws CommandSyntaxException {
		ServerPlayer player = ctx.getSource().getPlayerOrException();
		Collection<GameProfile> profiles = GameProfileArgument.getGameProfiles(ctx, "leader");
		int applied = 0;
		for (GameProfile profile : profiles) {
			Team target = teams(ctx).team(profile.getId());
			// Shows the target's team name when the profile belongs to a team, otherwise the
			// player's profile name.
			String displayName = target == null ? profile.getName() : target.name();
			applied += report(ctx, operation.apply(teams(ctx), player.getUUID(), profile.getId()), action, displayName);
		}
		return applied;
	}

	private static int info(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		ServerPlayer player = ctx.getSource().getPlayerOrException();
		ShipTeams teams = teams(ctx);
		Team team = teams.team(player.getUUID());
		// Remaining cooldown is shown even to a player with no team. Integer division truncates,
		// so 130 ticks display as 6 seconds.
		long cooldown = teams.cooldownRemaining(player.getUUID(), now(ctx));
		if (team == null) {
			ctx.getSource().sendSuccess(() -> Component.translatable(
					"command.shincolle.team.none", cooldown / 20L), false);
			return 0;
		}
		ctx.getSource().sendSuccess(() -> Component.translatable(
				"command.shincolle.team.info", team.name(), cooldown / 20L), false);
		ctx.getSource().sendSuccess(() -> Component.translatable(
				"command.shincolle.team.allies", names(teams, team.allies())), false);
		ctx.getSource().sendSuccess(() -> Component.translatable(
				"command.shincolle.team.banned", names(teams, team.banned())), false);
		return 1;
	}

	private static int list(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
		ServerPlayer player = ctx.getSource().getPlayerOrException();
		ShipTeams teams = teams(ctx);
		Team own = teams.team(player.getUUID());
		if (teams.teams().isEmpty()) {
			ctx.getSource().sendSuccess(() -> Component.translatable("command.shincolle.team.list_empty"), false);
			return 0;
		}
		for (Team team : teams.teams()) {
			// A teamless player sees every team as neutral. Ally is checked before banned, so a
			// team in both sets shows as ally.
			String relation = own == null || team == own ? "neutral" :
					own.isAlly(team.id()) ? "ally" : own.isBanned(team.id()) ? "banned" : "neutral";
			Component line = Component.translatable("command.shincolle.team.list_entry", team.name(),
					team.leaderName(), Component.translatable(
							"command.shincolle.team.relation." + (team == own ? "self" : relation)));
			// line is captured by the supplier, so a new Component is built on each pass rather
			// than reused.
			ctx.getSource().sendSuccess(() -> line, false);
		}
		// Returns the number of teams listed, or 0 when there are none.
		return teams.teams().size();
	}

	/**
	 * Looks up each id through teams.team, drops ids with no team, and joins the names with ", ".
	 * An empty result gives "-".
	 */
	private static String names(ShipTeams teams, java.util.Collection<java.util.UUID> ids) {
		return ids.stream().map(teams::team).filter(Objects::nonNull).map(Team::name)
				.reduce((a, b) -> a + ", " + b).orElse("-");
	}

	/**
	 * The key comes from the lowercased enum name, so COOLDOWN gives
	 * "command.shincolle.team.result.cooldown". On OK, clients are synced before the success
	 * message goes out.
	 */
	private static int report(CommandContext<CommandSourceStack> ctx, ShipTeams.Result result, String action, String subject) {
		String key = "command.shincolle.team.result." + result.name().toLowerCase(Locale.ROOT);
		if (result == ShipTeams.Result.OK) {
			TeamSync.sendToAll(ctx.getSource().getServer());
			ctx.getSource().sendSuccess(() -> Component.translatable(
					"command.shincolle.team.ok." + action, subject), false);
			return 1;
		}
		// For a cooldown failure from a player, the message argument is the remaining seconds
		// instead of the subject.
		if (result == ShipTeams.Result.COOLDOWN && ctx.getSource().getEntity() instanceof ServerPlayer player) {
			long seconds = teams(ctx).cooldownRemaining(player.getUUID(), now(ctx)) / 20L;
			ctx.getSource().sendFailure(Component.translatable(key, seconds).withStyle(ChatFormatting.RED));
			return 0;
		}
		ctx.getSource().sendFailure(Component.translatable(key, subject).withStyle(ChatFormatting.RED));
		return 0;
	}

	/**
	 * Operation has the (teams, actor, target) shape, so the ShipTeams relation methods fit as
	 * method references.
	 */
	@FunctionalInterface
	private interface Operation {
		ShipTeams.Result apply(ShipTeams teams, java.util.UUID actor, java.util.UUID target);
	}
}
