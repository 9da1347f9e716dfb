/*
 * Decodes an extended record body. A flag byte selects the optional parts, then come fixed fields,
 * an optional list of unit-scaled points, and a tail whose layout depends on whether the sample
 * rate is at least 0x20. readBody forwards to readRecordBody, which reads every field in wire
 * order from one PacketReader, so the reads must not be reordered. read and readRecord both go
 * through Serializer's own read and cast its result.
 */
package net.dalsalix.mc.protocol.codec;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import net.dalsalix.mc.m.message.ExtendedRecord;
import net.dalsalix.mc.m.message.Point;
import net.dalsalix.mc.m.message.Point.Unit;
import net.dalsalix.mc.m.message.Timestamp;
import net.dalsalix.mc.util.Function;

public class ExtendedRecordCodec extends Serializer<ExtendedRecord>
{
	/**
	 * Returns the factor for a point's raw value. A negative result is a marker: it means read the
	 * raw value as signed and use the absolute factor. Null or other units keep the raw value
	 * unchanged.
	 */
	private static double scaleOf(Unit unit)
	{
		if (unit == null)
		{
			return 1;
		}
		else if (unit.getCode() == Point.Unit.VOLT.getCode())
		{
			return 1e-2;
		}
		else if (unit.getCode() == Point.Unit.CELSIUS.getCode())
		{
			return -1e-1;
		}
		else
		{
			return 1;
		}
	}

	@Override
	public ExtendedRecord read(InputStream in)
	{
		return readRecord(in);
	}

	public ExtendedRecord readRecord(InputStream in)
	{
		return (ExtendedRecord)super.read(in);
	}

	protected ExtendedRecord readRecordBody(PacketReader r, int length) throws IOException
	{
		// readByteValue sign-extends the byte, so a set 0x80 bit makes this negative; the bit
		// tests below still work.
		int inner = r.readByteValue();
		boolean hasPleth = (inner & 1) != 0;
		boolean hasSpo2 = (inner & 2) != 0;
		boolean hasPulseRate = (inner & 4) != 0;
		boolean hasEventText = (inner & 8) != 0;

		byte[] typeBytes = r.readShortBytes();

		int sampleHz = r.readUnsignedShort();

		Timestamp timestamp = r.readTimestamp();

		// Only the newer layout (sample rate at least 0x20) defines this; older records give null
		// rather than false.
		Boolean voltageFull = sampleHz >= 0x20 ? (inner & 0x40) != 0 : null;

		Long sizeInBytes = r.readUnsignedInt();
		if (sizeInBytes == 0)
		{
			sizeInBytes = null;
		}

		List<Point> points;
		if (hasSpo2)
		{
			points = r.readList(Point.class, new Function<PacketReader, Point, IOException>()
			{
				@Override
				public Point invoke(PacketReader r) throws IOException
				{
					// Example: raw 0xFFF6 with CELSIUS is read as the signed short -10 and scaled
					// by 0.1 to -1.0. Raw 1234 with VOLT stays unsigned and gives 12.34.
					Unit unit = Unit.fromCode(r.readByteValue() & 0xff);

					int valueScaled = r.readUnsignedShort();

					double scale = scaleOf(unit);

					double value;
					if (scale >= 0)
					{
						value = valueScaled;
					}
					else
					{
						value = (short)valueScaled;
						scale = -scale;
					}

					return new Point(unit, value * scale);
				}

			});
		}
		else
		{
			points = null;
		}

		int backingResolution;
		if (hasPleth)
		{
			// Below 9 Hz no resolution byte is sent and 1 is assumed. Without pleth data nothing
			// is read and the value is 0.
			backingResolution = sampleHz < 9 ? 1 : r.readByteValue() & 0xff;
		}
		else
		{
			backingResolution = 0;
		}

		String eventText;
		Integer recordInternalId;
		Long firstRecordTime;
		String mpuID;
		String envelopeId;
		String eventId;
		String eventContext;

		// Below 0x20 the pulse rate flag is passed on in place of the data field size
		int dataFieldSize = hasPulseRate ? 1 : 0;

		// From 0x20 on, a two-byte data field size always follows. Inner bit 0x20 then announces a
		// second flag byte whose seven bits each enable one optional field, read in this fixed
		// order.
		if (sampleHz >= 0x20)
		{
			dataFieldSize = r.readUnsignedShort();

			boolean fullFlag = (inner & 0x20) != 0;
			if (fullFlag)
			{
				int outer = r.readByteValue();
				boolean hasRecordInternalId = (outer & 1) != 0;
				boolean hasFirstRecordTime = (outer & 2) != 0;
				boolean hasExtendedEventText = (outer & 4) != 0;
				boolean hasMpuID = (outer & 8) != 0;
				boolean hasEnvelopeId = (outer & 16) != 0;
				boolean hasEventId = (outer & 32) != 0;
				boolean hasEventContext = (outer & 64) != 0;

				recordInternalId = hasRecordInternalId ? r.readUnsignedShort() : null;
				firstRecordTime = hasFirstRecordTime ? r.readUnsignedInt() : null;
				// These strings use a one-byte unsigned length prefix, so each holds at most 255
				// characters.
				eventText = hasExtendedEventText ? new String(r.readByteBytes(), "US-ASCII") : null;
				mpuID = hasMpuID ? new String(r.readByteBytes(), "US-ASCII") : null;
				envelopeId = hasEnvelopeId ? new String(r.readByteBytes(), "US-ASCII") : null;
				eventId = hasEventId ? new String(r.readByteBytes(), "US-ASCII") : null;
				eventContext = hasEventContext ? new String(r.readByteBytes(), "US-ASCII") : null;
			}
			else
			{
				recordInternalId = null;
				firstRecordTime = null;
				eventText = null;
				mpuID = null;
				envelopeId = null;
				eventId = null;
				eventContext = null;
			}
		}
		else
		{
			recordInternalId = null;
			firstRecordTime = null;
			// The older layout carries only the event text, gated by inner bit 8 and prefixed by a
			// two-byte length.
			eventText = hasEventText ? new String(r.readShortBytes(), "US-ASCII") : null;
			mpuID = null;
			envelopeId = null;
			eventId = null;
			eventContext = null;
		}

		return new ExtendedRecord(typeBytes, sampleHz, backingResolution, dataFieldSize, timestamp, voltageFull, sizeInBytes, points, recordInternalId, eventContext, firstRecordTime, eventText, mpuID, envelopeId, eventId);
	}

	@Override
	protected ExtendedRecord readBody(PacketReader r, int length) throws IOException
	{
		return readRecordBody(r, length);
	}
}
