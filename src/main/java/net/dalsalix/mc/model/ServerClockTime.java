package net.dalsalix.mc.model;

import java.util.Date;

/**
 * The server's time as the app knows it: calculated from the last server offset (null when no
 * server time was ever seen), the local clock, and the best of the two.
 */
public class ServerClockTime {
    private final Date serverTime;
    private final Date localTime;
    private final Date bestTime;

    public ServerClockTime(Date serverTime, Date localTime, Date bestTime) {
        this.serverTime = serverTime;
        this.localTime = localTime;
        this.bestTime = bestTime;
    }

    public Date getServerTime() {
        return serverTime;
    }

    public Date getBestTime() {
        return bestTime;
    }
}
