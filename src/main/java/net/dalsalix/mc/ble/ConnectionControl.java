package net.dalsalix.mc.ble;

public interface ConnectionControl {


	/**
	 * Whether the connection is active.
	 */
    boolean isConnected();


	/**
	 * Initiate direct connection.
	 */
	void connect();


	/**
	 * Abort connection.
	 */
	void disconnect();

}
