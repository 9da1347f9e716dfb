/*
 * Holds what MessageParser.parseState learned about a session: the server clock time, the record,
 * the certificate, the secure and extended flags, and, later, raw records data. The constructor
 * routes four of these values through their setters. secure is set only in the constructor, while
 * the other values can be replaced afterwards.
 */
package net.dalsalix.mc.m.session;

import net.dalsalix.mc.m.message.ExtendedRecord;
import net.dalsalix.mc.m.message.RawPayload;
import net.dalsalix.mc.model.ServerClockTime;

public class SessionState
{
    private ServerClockTime clockTime;

    private ExtendedRecord sessionKey;

    /**
     * There is no setter, so this keeps the constructor's value; MessageParser always passes true.
     */
    private boolean secure;

    private RawPayload certificate;

    /**
     * Set from the record's count in MessageParser.parseState, and true only when that count is
     * above zero.
     */
    private boolean extended;

    /**
     * Data of the last records response (RecordsEnvelope.RecordsData).
     */
    private byte[] records;

    
    public SessionState (
        ServerClockTime clockTime,
        ExtendedRecord sessionKey,
        boolean secure,
        RawPayload certificate,
        boolean isExtended)
    {
        this.setServerTime(clockTime);
        this.setRecord(sessionKey);
        this.secure = secure;
        this.setCertificate(certificate);
        this.setExtended(isExtended);
    }


    public void setCertificate (RawPayload certificate)
    {
        this.certificate = certificate;
    }


    public ServerClockTime getServerTime()
    {
        return this.clockTime;
    }


    public void setRecord (ExtendedRecord sessionKey)
    {
        this.sessionKey = sessionKey;
    }


    public ExtendedRecord getRecord()
    {
        return this.sessionKey;
    }


    public void setServerTime (ServerClockTime clockTime)
    {
        this.clockTime = clockTime;
    }


    public boolean isSecure()
    {
        return this.secure;
    }


    public RawPayload getCertificate()
    {
        return this.certificate;
    }


    public void setExtended (boolean extended)
    {
        this.extended = extended;
    }
    

    public boolean isExtended()
    {
        return this.extended;
    }


    /**
     * Stays null until this is called, and the array is stored without copying.
     */
    public void setRecords (byte[] records)
    {
        this.records = records;
    }


}
