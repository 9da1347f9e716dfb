package net.dalsalix.mc.tracing;

import net.dalsalix.mc.http.RestRequest;

public interface ConnectionFactory {
    /**
     * Used by RelayTransceiver, and wrapped for request tracing when that is enabled.
     */
    ChannelListener create(RestRequest request, ChannelListener.Events events, Integer timeout);
}
