package net.dalsalix.mc.ble2;

import net.dalsalix.mc.async.Promise;

/**
 * Entry point for fetching server notifications for logged-on users and acting on them.
 */
public interface NotificationPoller {

	/**
	 * Poll the server for new notifications for all logged on users and process them.
	 */
	Promise<Void> poll();
}
