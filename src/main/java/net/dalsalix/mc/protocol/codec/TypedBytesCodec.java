/*
 * Reads everything left in the stream as one byte array and pairs it with the message type given
 * at construction, with no length prefix or parsing.
 */
package net.dalsalix.mc.protocol.codec;

import java.io.IOException;
import java.io.InputStream;

import lombok.SneakyThrows;
import net.dalsalix.mc.protocol.ProtocolException;
import net.dalsalix.mc.m.message.MessageType;
import net.dalsalix.mc.m.message.TypedPayload;
import net.dalsalix.mc.util.StreamUtils;

/**
 * Reads the raw bytes of a packet.
 */
public class TypedBytesCodec extends Serializer<TypedPayload>
{
	private final MessageType type;

	public TypedBytesCodec(MessageType type)
	{
		this.type = type;
	}

	@Override
	public TypedPayload read(InputStream in)
	{
		return readTyped(in);
	}

	@SneakyThrows
	public TypedPayload readTyped(InputStream in)
	{
		byte[] bytes;
		try
		{
			bytes = StreamUtils.readFully(in);
		}
		catch (IOException cause)
		{
			// A read failure becomes a ProtocolException with code 0 that keeps only the message.
			throw new ProtocolException(0, cause.getMessage());
		}

		return new TypedPayload(type, bytes);
	}
}
