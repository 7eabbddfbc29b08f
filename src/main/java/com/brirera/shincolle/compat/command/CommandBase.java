package com.brirera.shincolle.compat.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;

/**
 * Stand-in for the removed legacy {@code net.minecraft.command.CommandBase}: a legacy command declares
 * a name, usage, tab completions and an execute step over an untyped (Entity, String[]) context.
 * {@link #register} maps this onto a Brigadier tree — the whole line arrives as one greedy String
 * argument, is split on whitespace, run, and any {@link CommandException} is replayed to the sender
 * as a translated failure message.
 */
public abstract class CommandBase {

	/** The legacy {@code ICommand#getName}. */
	public abstract String getName();

	/** Additional registration names, executed the same way as the main name. */
	public List<String> getAliases() {
		return Collections.emptyList();
	}

	/** The legacy {@code ICommand#getUsage}. */
	public abstract String getUsage(Entity sender);

	/** The legacy {@code ICommand#checkPermission}. */
	public boolean checkPermission(MinecraftServer server, Entity sender) {
		return true;
	}

	/** The legacy {@code ICommand#execute}. */
	public abstract void execute(MinecraftServer server, Entity sender, String[] args) throws CommandException;

	/** The legacy {@code ICommand#getTabCompletions}. */
	public List<String> getTabCompletions(MinecraftServer server, Entity sender, String[] args) {
		return Collections.emptyList();
	}

	public static int parseInt(String str) throws CommandException {
		try {
			// Surrounding whitespace is ignored; the untrimmed text goes into the error message.
			return Integer.parseInt(str.trim());
		} catch (NumberFormatException e) {
			throw new CommandException("commands.generic.num.invalid", str);
		}
	}

	public static double parseDouble(String str) throws CommandException {
		try {
			return Double.parseDouble(str.trim());
		} catch (NumberFormatException e) {
			throw new CommandException("commands.generic.num.invalid", str);
		}
	}

	public static boolean parseBoolean(String str) throws CommandException {
		// Only exact lowercase true/false or 1/0 are accepted, so "True" throws.
		if ("true".equals(str) || "1".equals(str)) return true;
		if ("false".equals(str) || "0".equals(str)) return false;
		throw new CommandException("commands.generic.boolean.invalid", str);
	}

	public static List<String> getListOfStringsMatchingLastWord(String[] args, String... possibleCompletions) {
		List<String> ret = new ArrayList<>();
		// Case-insensitive prefix test on the last argument only; with no arguments every
		// completion matches. Matches keep their original case.
		String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase();
		for (String s : possibleCompletions) {
			if (s.toLowerCase().startsWith(last)) ret.add(s);
		}
		return ret;
	}

	/** Register this command (and its aliases) as a bare-tail Brigadier literal. */
	public void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		List<String> names = new ArrayList<>();
		names.add(getName());
		for (String alias : getAliases()) {
			// An alias equal to the main name or to an earlier alias is registered once; each name
			// gets its own literal node.
			if (!names.contains(alias)) names.add(alias);
		}
		for (String name : names) {
			LiteralArgumentBuilder<CommandSourceStack> node = Commands.literal(name)
					.executes(ctx -> run(ctx, ""))
					.then(Commands.argument("args", StringArgumentType.greedyString())
							.executes(ctx -> run(ctx, StringArgumentType.getString(ctx, "args"))));
			dispatcher.register(node);
		}
	}

	private int run(CommandContext<CommandSourceStack> ctx, String raw) {
		CommandSourceStack src = ctx.getSource();
		// getEntity is null for non-entity sources such as the console, so execute and
		// checkPermission must accept a null sender.
		Entity sender = src.getEntity();
		// Blank input gives zero args rather than one empty string; whitespace runs separate args,
		// e.g. "  a   b " gives ["a", "b"].
		String[] args = raw.trim().isEmpty() ? new String[0] : raw.trim().split("\\s+");

		// per-command permission check; failures replay the key+args as a translated message
		if (!checkPermission(src.getServer(), sender)) {
			src.sendFailure(Component.translatable("commands.generic.permission"));
			return 0;
		}
		try {
			execute(src.getServer(), sender, args);
			// The result is 1 on success and 0 on any failure.
			return 1;
		} catch (CommandException e) {
			src.sendFailure(Component.translatable(e.getMessage(), e.getArgs()));
			return 0;
		}
	}
}
