/*
 * Immutable snapshot of what a lock reported about itself: id, protocol and firmware versions,
 * clock data, sensor readings, model details and flags. All values come in through one constructor
 * and are read back through getters. The primitive fields always have a value, while the boxed
 * Long, Double and Integer fields may be null when a reading is absent.
 */
package net.dalsalix.mc.model;

import java.io.Serializable;
import java.util.Date;

public class LockState implements Serializable {

    /**
     * The raw id bytes; the constructor stores the array it is given and getLockId returns that
     * same array, so writes to it by any holder change this snapshot.
     */
    private final byte[] lockId;
    private final int adminModeType;
    private final Long rclVersion;
    private final boolean logsWaiting;
    private final Date lockTime;
    /**
     * A boxed Long, so it is null when no time span was supplied.
     */
    private final Long timeSpan;
    private final boolean timeComparedToServer;
    /**
     * Both flags describe the lock clock relative to the server and are only as meaningful as the
     * caller that computed them.
     */
    private final boolean timeSpanOutOfBound;
    private final String protocolVersionStr;
    private final int protocolVersionInt;
    private final int firmwareVersionInt;
    private final Double voltage;
    private final Double temperature;
    private final String modelName;
    private final String fwType;
    private final String deviceSerialNo;
    /**
     * A text form of the id, passed in separately; nothing here checks that it matches lockId.
     */
    private final String lockIdHex;
    private final Double batteryWarningLevel;
    private final Integer manufactureId;
    private final String buildString;

    /**
     * The parameter order does not follow the field order; for example lockIdHex is second and
     * firmwareVersionInt is last, so positional calls must follow this signature.
     */
    public LockState(byte[] lockId, String lockIdHex, int adminModeType, String protocolVersionStr,
                     int protocolVersionInt, Long rclVersion, Date lockTime, Long timeSpan,
                     boolean timeComparedToServer, Double temperature, Double voltage,
                     Double batteryWarningLevel, String buildString, String modelName,
                     String deviceSerialNo, boolean logsWaiting, boolean timeSpanOutOfBound,
                     Integer manufactureId, String fwType, int firmwareVersionInt) {

        this.lockId = lockId;
        this.lockIdHex = lockIdHex;
        this.adminModeType = adminModeType;
        this.protocolVersionStr = protocolVersionStr;
        this.protocolVersionInt = protocolVersionInt;
        this.rclVersion = rclVersion;
        this.lockTime = lockTime;
        this.timeSpan = timeSpan;
        this.timeComparedToServer = timeComparedToServer;
        this.temperature = temperature;
        this.voltage = voltage;
        this.batteryWarningLevel = batteryWarningLevel;
        this.buildString = buildString;
        this.modelName = modelName;
        this.deviceSerialNo = deviceSerialNo;
        this.logsWaiting = logsWaiting;
        this.timeSpanOutOfBound = timeSpanOutOfBound;
        this.manufactureId = manufactureId;
        this.fwType = fwType;
        this.firmwareVersionInt = firmwareVersionInt;
    }

    public int getAdminModeType() {
        return adminModeType;
    }

    public Double getBatteryWarningLevel() {
        return batteryWarningLevel;
    }

    public String getBuildString() {
        return buildString;
    }

    public String getDeviceSerialNo() {
        return deviceSerialNo;
    }

    public int getFirmwareVersionInt() {
        return firmwareVersionInt;
    }

    public String getFwType() {
        return fwType;
    }

    public byte[] getLockId() {
        return lockId;
    }

    public String getLockIdHex() {
        return lockIdHex;
    }

    public Date getLockTime() {
        return lockTime;
    }

    public Integer getManufactureId() {
        return manufactureId;
    }

    public String getModelName() {
        return modelName;
    }

    public int getProtocolVersionInt() {
        return protocolVersionInt;
    }

    public String getProtocolVersionStr() {
        return protocolVersionStr;
    }

    public Long getRclVersion() {
        return rclVersion;
    }

    public Double getTemperature() {
        return temperature;
    }

    public Long getTimeSpan() {
        return timeSpan;
    }

    public Double getVoltage() {
        return voltage;
    }

    public boolean isLogsWaiting() {
        return logsWaiting;
    }

    public boolean isTimeComparedToServer() {
        return timeComparedToServer;
    }

    public boolean isTimeSpanOutOfBound() {
        return timeSpanOutOfBound;
    }
}
