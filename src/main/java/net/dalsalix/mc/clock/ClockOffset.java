/*
 * Records the offset between a server-reported time and the local clock (a server 5000 ms ahead
 * gives +5000) and adds it to later local readings; with no offset set, the effective time falls
 * back to local time.
 */
package net.dalsalix.mc.clock;

import java.util.Date;

import net.dalsalix.mc.model.ServerClockTime;

public class ClockOffset {
    private Long offset;

    public ServerClockTime getServerTime() {
        Date local = new Date(System.currentTimeMillis());
        Date calculated = offset == null ? null : new Date(System.currentTimeMillis() + offset);
        return new ServerClockTime(calculated, local, calculated != null ? calculated : local);
    }

    public void setServerTime(Date newTime) {
        offset = (newTime == null) ? null : newTime.getTime() - System.currentTimeMillis();
    }
}
