package com.brirera.shincolle.compat.command;

/**
 * Stand-in for the removed legacy {@code net.minecraft.command.CommandException}: a checked exception
 * carrying a translation key plus its format arguments, replayed to the sender as a translated
 * failure message when a {@link CommandBase#execute} throws.
 */
public class CommandException extends Exception {

	private final Object[] args;

	/**
	 * The message is the translation key; the args array is stored as given and passed to the
	 * translated component.
	 */
	public CommandException(String key, Object... args) {
		super(key);
		this.args = args;
	}

	public Object[] getArgs() {
		return args;
	}
}
