package net.dalsalix.mc.m.message;

import java.util.List;

/**
 * The lock's public state, as ExtendedRecordCodec reads it. Boxed fields are null when the record
 * does not carry them.
 */
public class ExtendedRecord extends PublicState
{
    private final byte[] lockId;
    private final int protocolVersion;
    private final int mode;
    private final int count;
    private final Timestamp lockTime;
    private final Boolean bound;
    private final Long serialNumber;
    private final List<Point> points;
    private final Integer manufacturerId;
    private final String fwType;
    private final Long fwVersion;
    private final String deviceName;
    private final String deviceModel;
    private final String deviceSerial;

    /**
     * The last string (extension bit 0x20) is read by no caller and is not kept.
     */
    public ExtendedRecord (byte[] lockId, int protocolVersion, int mode, int count, Timestamp lockTime,
        Boolean bound, Long serialNumber, List<Point> points, Integer manufacturerId, String fwType,
        Long fwVersion, String deviceName, String deviceModel, String deviceSerial, String unused)
    {
        this.lockId = lockId;
        this.protocolVersion = protocolVersion;
        this.mode = mode;
        this.count = count;
        this.lockTime = lockTime;
        this.bound = bound;
        this.serialNumber = serialNumber;
        this.points = points;
        this.manufacturerId = manufacturerId;
        this.fwType = fwType;
        this.fwVersion = fwVersion;
        this.deviceName = deviceName;
        this.deviceModel = deviceModel;
        this.deviceSerial = deviceSerial;
    }

    public byte[] getLockId()
    {
        return lockId;
    }

    public int getProtocolVersion()
    {
        return protocolVersion;
    }

    public int getMode()
    {
        return mode;
    }

    public int getCount()
    {
        return count;
    }

    public Timestamp getLockTime()
    {
        return lockTime;
    }

    public Boolean isBound()
    {
        return bound;
    }

    public Long getSerialNumber()
    {
        return serialNumber;
    }

    public List<Point> getPoints()
    {
        return points;
    }

    public Integer getManufacturerId()
    {
        return manufacturerId;
    }

    public String getFwType()
    {
        return fwType;
    }

    public Long getFwVersion()
    {
        return fwVersion;
    }

    public String getDeviceName()
    {
        return deviceName;
    }

    public String getDeviceModel()
    {
        return deviceModel;
    }

    public String getDeviceSerial()
    {
        return deviceSerial;
    }
}
