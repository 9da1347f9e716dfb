package net.dalsalix.iso7816;

public interface TimedTransceiver extends Transceiver
{
    /**
     * Sets the timeout for waiting for tag responses.
     */
    void setTimeout(int msecTimeout);

    /**
     * Should return a human-readable description of the transceiver.
     */
    String describe();
}
