/*
 * Decodes a response frame. It reads a flag byte, a variable-length response kind and a
 * variable-length device status code, then optional device status bytes and optional extra data,
 * each with a two-byte length. The kind selects a ParserKind, and a parser, where the kind has
 * one, turns the extra bytes into a typed result: records summary, acknowledgement, extended
 * record, custom command result or optional data. Each parser reads from the extra byte array
 * rather than from the outer stream.
 */
package net.dalsalix.mc.protocol.codec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import net.dalsalix.mc.protocol.ProtocolException;
import net.dalsalix.mc.m.message.AckEnvelope;
import net.dalsalix.mc.m.message.CustomCommands;
import net.dalsalix.mc.m.message.Element;
import net.dalsalix.mc.m.message.ExtendedRecord;
import net.dalsalix.mc.m.message.Frame;
import net.dalsalix.mc.m.message.OptionalEnvelope;
import net.dalsalix.mc.m.message.RecordsEnvelope;
import net.dalsalix.mc.util.Function;
import net.dalsalix.mc.util.Log2;

public class ResponseCodec extends Serializer<Frame>
{
	private static final String TAG = "p";

	/**
	 * Maps wire codes 0 to 7 to shared instances; NONE, STATUS and RESERVED carry no parser.
	 */
	public static class ParserKind
	{
		private static final ParserKind NONE = new ParserKind();
		private static final ParserKind STATUS = new ParserKind();
		private static final ParserKind ACK = new ParserKind(new Function<byte[], Object, IOException>()
		{
			@Override
			public Object invoke(byte[] body) throws IOException
			{
				return parseAckPayload(body);
			}
		});

		private static final ParserKind RESERVED = new ParserKind();

		private static final ParserKind RECORDS = new ParserKind(new Function<byte[], Object, IOException>()
		{
			@Override
			public Object invoke(byte[] body) throws IOException
			{
				return parseRecords(body);
			}
		});
		private static final ParserKind DETAILS = new ParserKind(new Function<byte[], Object, IOException>()
		{
			@Override
			public Object invoke(byte[] body) throws IOException
			{
				return parseDetails(body);
			}
		});
		private static final ParserKind GROUP = new ParserKind(new Function<byte[], Object, IOException>()
		{
			@Override
			public Object invoke(byte[] body) throws IOException
			{
				return parseGroup(body);
			}
		});
		private static final ParserKind OPTIONAL = new ParserKind(new Function<byte[], Object, IOException>()
		{
			@Override
			public Object invoke(byte[] body) throws IOException
			{
				return parseOptional(body);
			}
		});

		final Function<byte[], ?, IOException> parser;

		private ParserKind()
		{
			this(null);
		}

		private ParserKind(Function<byte[], ?, IOException> parser)
		{
			this.parser = parser;
		}

		public static ParserKind fromCode(int code)
		{
			switch (code)
			{
			case 0:
				return NONE;
			case 1:
				return STATUS;
			case 2:
				return ACK;
			case 3:
				return RESERVED;
			case 4:
				return RECORDS;
			case 5:
				return DETAILS;
			case 6:
				return GROUP;
			case 7:
				return OPTIONAL;
			}

			// Codes outside 0 to 7 give null, which readResponse turns into an IOException.
			return null;
		}

		public Function<byte[], ?, IOException> getParser()
		{
			return parser;
		}
	}

	protected Frame readResponse(PacketReader reader, int claimedLength) throws IOException
	{
		int outer = reader.readByteValue();

		// readCount returns a signed byte, so codes of 128 and above become negative and are
		// rejected as unknown.
		int kindCode = reader.readCount();
		ParserKind kind = ParserKind.fromCode(kindCode);
		if (kind == null)
		{
			throw new IOException("Unknown response kind " + kindCode);
		}

		byte deviceStatusCode = reader.readCount();

		boolean deviceStatusFlag = (outer & 1) != 0;
		boolean extraDataFlag = (outer & 2) != 0;

		byte[] deviceStatusRaw = deviceStatusFlag ? reader.readShortBytes() : null;

		byte[] extra = extraDataFlag ? reader.readShortBytes() : null;

		Object extraParsed;
		if (kind.getParser() != null && extra != null)
		{
			// Without extra data (bit 2 clear) there is nothing to parse.
			extraParsed = kind.getParser().invoke(extra);
		}
		else
		{
			extraParsed = extra;
		}

		// The third value is the parsed object, the raw bytes when the kind has no parser, or null
		// when no extra data was sent.
		return new Frame(deviceStatusCode, deviceStatusRaw, extraParsed);
	}

	@Override
	protected Frame readBody(PacketReader reader, int length) throws IOException
	{
		return readResponse(reader, length);
	}

	private static Element readElement(PacketReader r) throws IOException
	{
		try
		{
			// Wraps a ProtocolException as an IOException so it can pass through the
			// IOException-only Function used by readList.
			return new AuthInfoCodec().readAuthInfo(r, 0);
		}
		catch (ProtocolException e)
		{
			throw new IOException(e);
		}
	}

	private static RecordsEnvelope.RecordsData parseRecords(byte[] body) throws IOException
	{
		// readResponse only calls parsers with non-null extra data, so in practice this catches an
		// empty array, and the result is then null.
		if (body == null || body.length == 0)
		{
			Log2.info(TAG, "GetPushRecords response contained empty extra data");
			return null;
		}

		ByteArrayInputStream in2 = new ByteArrayInputStream(body);
		PacketReader r = new PacketReader(in2);

		byte[] defaultTimestamp = r.readShortBytes();

		int inner = r.readByteValue();
		boolean haveMore = (inner & 1) != 0;
		boolean hasMoreCount = (inner & 4) != 0;

		// Only whether more records exist is kept. An explicit count (bit 4) wins; otherwise bit 1
		// counts as one. For example, flags 0x05 with a count of 0 give false.
		int moreCount = hasMoreCount ? r.readUnsignedShort() : (haveMore ? 1 : 0);

		return new RecordsEnvelope.RecordsData(moreCount > 0, defaultTimestamp);
	}

	private static AckEnvelope.AckData parseAckPayload(byte[] body) throws IOException
	{
		ByteArrayInputStream in2 = new ByteArrayInputStream(body);
		PacketReader r = new PacketReader(in2);
		byte[] id = r.readShortBytes();
		byte[] eventData = r.readShortBytes();

		return new AckEnvelope.AckData(id, eventData);
	}

	private static ExtendedRecord parseDetails(byte[] body) throws IOException
	{
		try
		{
			// Any failure from the record codec, checked or runtime, is rethrown as an
			// IOException.
			return Serialization.deserialize(body, new ExtendedRecordCodec());
		} catch (Exception e)
		{
			throw new IOException(e);
		}
	}

	private static CustomCommands.CustomCommandsResult parseGroup(byte[] body) throws IOException
	{
		ByteArrayInputStream in2 = new ByteArrayInputStream(body);
		PacketReader r = new PacketReader(in2);

		int flags = r.readByteValue();
		// The outer flag byte must be exactly 1 and the inner one exactly 0; any other value
		// rejects the whole body.
		if (flags != 1)
		{
			throw new IOException("unexpected outer flags");
		}

		int result = r.readUnsignedShort();

		flags = r.readByteValue();
		if (flags != 0)
		{
			throw new IOException("unexpected inner flags");
		}

		List<Element> elements = r.readList(Element.class, new Function<PacketReader, Element, IOException>()
		{
			@Override
			public Element invoke(PacketReader r) throws IOException
			{
				return readElement(r);
			}
		});

		return new CustomCommands.CustomCommandsResult(result, elements);
	}

	private static OptionalEnvelope.OptionalData parseOptional(byte[] body) throws IOException
	{
		ByteArrayInputStream in2 = new ByteArrayInputStream(body);
		PacketReader r = new PacketReader(in2);

		int flags = r.readByteValue();
		boolean flagA = (flags & 1) != 0;
		byte[] bytes = flagA ? r.readShortBytes() : null;

		return new OptionalEnvelope.OptionalData(bytes);
	}
}
