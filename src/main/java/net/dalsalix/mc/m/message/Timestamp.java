/*
 * A point in time held as milliseconds counted from the base instant used in fromDate, and
 * converted to and from java.util.Date.
 */
package net.dalsalix.mc.m.message;

import java.io.Serializable;
import java.util.Date;

public class Timestamp implements Serializable
{
    private final long millis;


    public Timestamp (long millis)
    {
        this.millis = millis;
    }


    public static Timestamp fromDate (Date date)
    {
        // Milliseconds from 1970-01-01T00:00:00Z to 2000-01-01T00:00:00Z.
        long unixBase = 946684800000L;
        // Example: a Date one second after the base gives 1000, and earlier Dates give negative
        // values. toDate reverses this by adding the same base.
        long tpkyTs = date.getTime() - unixBase;
        return new Timestamp(tpkyTs);
    }


    public long getMillis()
    {
        return this.millis;
    }


    
    public Date toDate()
    {
        long unixBase = 946684800000L;
        return new Date(this.millis + unixBase);
    }
    
}
