/*
 * Turns lock state records into LockState objects and into analytics events about lock
 * interactions. Both paths read the same ExtendedRecord, scanning its points by unit code and
 * skipping points that have no unit. Session states and public state infos each hand a record and
 * a clock reading to one shared builder, which measures how far the lock's clock is from that
 * reading. Analytics events get a label from the command result plus numbered custom dimensions
 * for the lock, model, protocol, transport and release mode.
 */
package net.dalsalix.mc.util;

import java.util.List;

import net.dalsalix.mc.model.AnalyticsEvent;
import net.dalsalix.mc.model.CommandResult;
import net.dalsalix.mc.model.LockState;
import net.dalsalix.mc.model.LockType;
import net.dalsalix.mc.model.PublicStateInfo;
import net.dalsalix.mc.model.ServerClockTime;
import net.dalsalix.mc.protocol.MessageExchange;
import net.dalsalix.mc.m.message.ExtendedRecord;
import net.dalsalix.mc.m.message.Point;
import net.dalsalix.mc.m.message.Timestamp;
import net.dalsalix.mc.m.message.TransportType;
import net.dalsalix.mc.m.session.SessionState;
import net.dalsalix.iso7816.HexUtils;

public class LockStateMapper
{
    /**
     * Returns the value of the first point whose unit code equals UNIT_2's code. Returns null when
     * the record or its point list is null, or when no point matches.
     */
    public static Double findNumericAttribute(ExtendedRecord record)
    {
        if (record == null)
            return null;

        List<Point> points = record.getPoints();
        if (points == null)
            return null;

        for (Point p : points)
        {
            if (p.getUnit() == null)
                continue;

            if (p.getUnit().getCode() == Point.Unit.UNIT_2.getCode())
            {
                return p.getValue();
            }
        }

        return null;
    }

    /**
     * Builds a lock_interaction event whose label is "exception" for a null result and the result
     * code's text otherwise. Dimensions 1 to 4 and 6 come only from a non-null state record.
     * Dimensions 1 to 3 also need a lock type, and dimension 1 also needs a manufacturer id.
     * Dimension 7 is set on every event. The exchange must be non-null, because its settings are
     * read unconditionally.
     */
    public static AnalyticsEvent createAnalyticsEvent(MessageExchange mex,
                                                      CommandResult res,
                                                      String action,
                                                      ExtendedRecord stateRecord,
                                                      LockType lockType,
                                                      boolean tapToRelease)
    {
        AnalyticsEvent result = new AnalyticsEvent()
                .setCategory("lock_interaction")
                .setAction(action)
                .setLabel(res == null ? "exception" : res.getCommandResultCode().toString());

        if (stateRecord != null)
        {
            Double numericValue = LockStateMapper.findNumericAttribute(stateRecord);
            if (numericValue != null)
                result.setCustomDimension(6, Double.toString(numericValue));

            if (lockType != null)
            {
                Integer manufacturerId = lockType.getManufacturerId();
                if (manufacturerId != null)
                    result.setCustomDimension(1, Integer.toString(manufacturerId));

                result.setCustomDimension(2, lockType.getModelName());
                result.setCustomDimension(3, lockType.getId());
            }

            result.setCustomDimension(4, Integer.toString(stateRecord.getProtocolVersion()));
        }

        // A null transport type gets its own fixed string. An enum constant not listed in the
        // switch leaves transport null, so dimension 5 is left unset.
        TransportType tt = mex.getSettings();
        String transport = null;
        if (tt == null)
            transport = "unkown";
        else
            switch (tt)
            {
                case BLE:
                    transport = "ble";
                    break;
                case NFC_HCE:
                    transport = "hce";
                    break;
                case NFC_RW:
                    transport = "nfc_rw";
                    break;
            }
        if (transport != null)
            result.setCustomDimension(5, transport);

        result.setCustomDimension(7, tapToRelease ? "true" : "false");

        return result;
    }

    /**
     * Same event as createAnalyticsEvent, with the caller's number attached through setValue.
     */
    public static AnalyticsEvent createAnalyticsEventWithValue(MessageExchange mex,
                                                               CommandResult res,
                                                               String action,
                                                               ExtendedRecord stateRecord,
                                                               LockType lockType,
                                                               boolean tapToRelease,
                                                               long value)
    {
        AnalyticsEvent result = createAnalyticsEvent(mex, res, action, stateRecord, lockType, tapToRelease);
        return result.setValue(value);
    }

    /**
     * A null session state gives null; otherwise its record is mapped against its server clock
     * reading.
     */
    public static LockState toLockState(SessionState stateRecord)
    {
        if (stateRecord == null)
            return null;
        return buildLockState(stateRecord.getRecord(), stateRecord.getServerTime());
    }

    /**
     * Both arguments are dereferenced, so neither may be null, and the record must have a lock
     * time. A missing serial number or firmware version maps to 0, and a missing firmware type
     * maps to an empty string.
     */
    private static LockState buildLockState(ExtendedRecord record, ServerClockTime time)
    {
        int state = record.getMode();
        String uid = HexUtils.toHex(record.getLockId());

        int protocolVersion = record.getProtocolVersion();
        // Splits the version into value/16 and value%16. For example, 0x23 (35) gives 2 and 3,
        // which reads "2.3".
        String lockVersion = (protocolVersion / 0x10) + "." + (protocolVersion % 0x10);
        Long lockSeq = record.getSerialNumber();
        Timestamp lockTime = record.getLockTime();
        // Milliseconds by which the lock clock runs ahead of the best available time. A lock that
        // is 90 s ahead gives 90000, and one that is 30 s behind gives -30000.
        Long clockDiff = record.getLockTime().getMillis() - Timestamp.fromDate(time.getBestTime()).getMillis();
        boolean serverTimeValid = time.getBestTime() == time.getServerTime();
        boolean adminAvailable = record.getCount() > 0;
        String deviceDescription = record.getDeviceName();
        String deviceDeviceModel = record.getDeviceModel();
        String deviceDeviceSerial = record.getDeviceSerial();
        Integer keyEvent = record.getManufacturerId();
        String lockSeqAsString = record.getFwType();

        // The tolerance is one minute either way. A diff of 90000 exceeds 60000 and marks the
        // clock wrong, while -30000 does not.
        boolean clockWrong = Math.abs(clockDiff) > 1000 * 60; // 60 sec.
        Double timeToRelease = null;
        Double nfcDistance = null;
        Double dryContact = null;

        // Each matching point overwrites its variable, so the last point with a given unit wins;
        // findNumericAttribute instead keeps the first. CELSIUS feeds nfcDistance, VOLT feeds
        // timeToRelease and UNIT_2 feeds dryContact.
        List<Point> points = record.getPoints();
        if (points != null)
            for (Point p : points)
            {
                if (p.getUnit() == null)
                    continue;

                if (p.getUnit().getCode() == Point.Unit.CELSIUS.getCode())
                {
                    nfcDistance = p.getValue();
                }
                else
                if (p.getUnit().getCode() == Point.Unit.VOLT.getCode())
                {
                    timeToRelease = p.getValue();
                }
                else
                if (p.getUnit().getCode() == Point.Unit.UNIT_2.getCode())
                {
                    dryContact = p.getValue();
                }
            }

        return new LockState(record.getLockId(),
                uid, state,
                lockVersion, protocolVersion,
                lockSeq == null ? 0 : lockSeq,
                lockTime.toDate(), clockDiff, serverTimeValid,
                nfcDistance, timeToRelease, dryContact,
                deviceDescription, deviceDeviceModel, deviceDeviceSerial,
                adminAvailable,
                clockWrong,
                keyEvent,
                lockSeqAsString != null ? lockSeqAsString : "",
                record.getFwVersion() == null ? 0 : record.getFwVersion().intValue());
    }

    /**
     * The time at which the public state was queried serves as the clock reference for the drift
     * check.
     */
    public static LockState toLockState(PublicStateInfo publicStateInfo)
    {
        ExtendedRecord er = publicStateInfo.getPublicState();
        return buildLockState(er, publicStateInfo.getQueriedAt());
    }
}
