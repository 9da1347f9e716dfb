package net.dalsalix.iso7816;

/**
 * Represents an ISO 7816 channel (i.e., where command APDUs can be sent/receive response APDUs).
 */
public interface Iso7816Channel extends Deselectable, TimedTransceiver
{
}
