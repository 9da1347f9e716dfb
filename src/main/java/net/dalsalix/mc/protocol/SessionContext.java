/*
 * NfcChannel that also reports a version number; MessageExchange subtracts 5 from it for
 * getMaxMessageSize.
 */
package net.dalsalix.mc.protocol;

import net.dalsalix.mc.nfc.NfcChannel;

public interface SessionContext extends NfcChannel
{
    int getVersion();
}
