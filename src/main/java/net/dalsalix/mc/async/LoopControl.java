package net.dalsalix.mc.async;

//----------------------------------------------------------------------------------------------------------------------

/**
 * Helper enumeration that may be used in combination with loop methods.
 * Such a method shall return "Break" to break the loop and "Continue" to request
 * the next loop iteration.
 *
 */
public enum LoopControl {
	/**
	 * Ends the associated loop.
	 */
	Break,
	/**
	 * Request the next iteration associated loop.
	 */
	Continue
}

//----------------------------------------------------------------------------------------------------------------------
