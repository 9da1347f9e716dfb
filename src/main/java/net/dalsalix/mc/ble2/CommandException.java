/*
 * Carries the outcome of a failed mobile key command as a checked exception: the user it
 * concerned, the command-level result code and the user-level result code, all fixed at
 * construction and read back through getters. The constructor passes no message or cause to
 * Exception, so getMessage stays null and callers must read the codes.
 */
package net.dalsalix.mc.ble2;

import net.dalsalix.mc.model.CommandResult;
import net.dalsalix.mc.model.User;

/**
 * An exception that signals an unsuccessful execution of a mobile key command.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class CommandException extends Exception {

	private final User user;
	private final CommandResult.CommandResultCode commandResultCode;
	private final CommandResult.UserCommandResult.UserCommandResultCode userCommandResultCode;

	public CommandException(User user, CommandResult.CommandResultCode commandResultCode, CommandResult.UserCommandResult.UserCommandResultCode userCommandResultCode) {
		this.user = user;
		this.commandResultCode = commandResultCode;
		this.userCommandResultCode = userCommandResultCode;
	}

	public User getUser() {
		return user;
	}

	public CommandResult.CommandResultCode getCommandResultCode() {
		return commandResultCode;
	}

	public CommandResult.UserCommandResult.UserCommandResultCode getUserCommandResultCode() {
		return userCommandResultCode;
	}
}
