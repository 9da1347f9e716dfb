/*
 * Checked exception that carries an integer error code with a message or a cause; the code-only
 * constructor builds the message "Protocol error: " followed by the code.
 */
package net.dalsalix.mc.protocol;

public class ProtocolException extends Exception {
	private final int code;
	
	public ProtocolException(int code) {
		this(code, "Protocol error: " + code);
	}
	
	public ProtocolException(int code, String message) {
		super(message);
		this.code = code;
	}

	public ProtocolException(int code, Throwable ex) {
		super(ex);
		this.code = code;
	}
}
