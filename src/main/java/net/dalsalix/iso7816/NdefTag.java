package net.dalsalix.iso7816;

/**
 * Interface for NDEF tag access.
 *
 * Typical NDEF tag usage pattern is
 * 1. {@link #connect()}
 * 2. Any of
 *      a) {@link #getCachedMessage()}
 *      b) {@link #readMessage()}
 *      c) {@link #writeMessage(byte[])}
 *    one or more times.
 * 3. {@link #close()}
 */
public interface NdefTag extends Deselectable, NdefTagOperations
{
}
