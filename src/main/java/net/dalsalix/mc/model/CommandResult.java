/*
 * Carries the outcome of a lock command: an overall result code, optional response data, per-user
 * results, the lock's and the server's clock readings, and whether admin mode was on. The
 * constructor also pulls two values out of an optional ExtendedRecord: the bound flag and a
 * numeric attribute found through LockStateMapper. Callers can then read them without touching the
 * record. UserCommandResult and its code enum describe each user's share of the result.
 */
package net.dalsalix.mc.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import net.dalsalix.mc.m.message.ExtendedRecord;
import net.dalsalix.mc.util.LockStateMapper;

public class CommandResult {
	static final String TAG = "CommandResult";

	private final CommandResultCode commandResultCode;
	/**
	 * Untyped payload; callers cast it to the type they expect.
	 */
	private final Object responseData;
	private final List<UserCommandResult> userCommandResults;
	private final Date lockTime;
	private final ServerClockTime serverTime;
	private final boolean isAdminMode;
	private final Boolean isBound;
	private final Double batteryWarnLevel;

	public CommandResult(boolean isAdminMode, Date lockTime, ServerClockTime serverTime, CommandResultCode commandResultCode, Object responseData, List<UserCommandResult> userCommandResults, ExtendedRecord extendedRecord) {
		this.commandResultCode = commandResultCode;
		this.responseData = responseData;
		this.userCommandResults = userCommandResults;
		this.lockTime = lockTime;
		this.serverTime = serverTime;
		this.isAdminMode = isAdminMode;

		// A null record gives a null Boolean, so getBound can return null, true or false, and
		// callers must handle all three.
		isBound = (extendedRecord == null) ? null : extendedRecord.isBound();

		// The same null rule applies here: with no record there is no battery warn level.
		batteryWarnLevel = extendedRecord != null ? LockStateMapper.findNumericAttribute(extendedRecord) : null;
	}

	public Double getBatteryWarnLevel() {
		return batteryWarnLevel;
	}

	public Boolean getBound() {
		return isBound;
	}

	public CommandResultCode getCommandResultCode() {
		return commandResultCode;
	}


	public Date getLockTime() {
		return lockTime;
	}

	public Object getResponseData() {
		return responseData;
	}

	public ServerClockTime getServerTime() {
		return serverTime;
	}

	public List<UserCommandResult> getUserCommandResults() {
		return userCommandResults;
	}


	public boolean isAdminMode() {
		return isAdminMode;
	}




	/**
	 * Serializable with a fixed serialVersionUID, so its stored form stays readable as long as the
	 * fields stay compatible.
	 */
	public static class UserCommandResult implements Serializable {
		private static final long serialVersionUID = 2299993261077959965L;
		private final User user;
		private final UserCommandResultCode userCommandResultCode;
		private final Object responseData;

		public UserCommandResult(User user, UserCommandResultCode userCommandResultCode, Object responseData) {
			this.user = user;
			this.userCommandResultCode = userCommandResultCode;
			this.responseData = responseData;
		}

		public Object getResponseData() {
			return responseData;
		}

		public User getUser() {
			return user;
		}

		public UserCommandResultCode getUserCommandResultCode() {
			return userCommandResultCode;
		}

		/**
		 * This enum is separate from CommandResultCode even though several names repeat, so a
		 * value of one cannot be used as the other.
		 */
		public static enum UserCommandResultCode {
			Ok,
			Unauthorized,
			ServerCommunicationError,
			NfcCommunicationError,
			BindingError,
			UnauthorizedAtThisTime,
			TemporarilyUnauthorized,
			LockNotFullyAssembled,
			TechnicalError,
			ReauthenticationRequired,
            LockDateTimeInvalid

		}
	}

	public static enum CommandResultCode
	{
		Ok,
		WrongLockMode,
		LockVersionTooOld,
		LockVersionTooYoung,
		LockNotFullyAssembled,
		ServerCommunicationError,
		LockDateTimeInvalid,
		TemporarilyUnauthorized,
		Unauthorized_NotYetValid,
		Unauthorized,
		LockCommunicationError,
		UnknownTagType,

		UserSpecificError,

		TechnicalError
	}
}
