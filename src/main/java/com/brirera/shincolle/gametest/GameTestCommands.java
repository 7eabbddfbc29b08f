/*
 * Runs a command string through the server dispatcher as the given source and returns its result,
 * or -1 when the dispatcher throws a CommandSyntaxException.
 */
package com.brirera.shincolle.gametest;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

final class GameTestCommands
{
	private GameTestCommands() { }

	static int run(final Commands commands, final CommandSourceStack source, final String command)
	{
		try
		{
			return commands.getDispatcher().execute(command, source);
		}
		catch (CommandSyntaxException failure)
		{
			return -1;
		}
	}
}
