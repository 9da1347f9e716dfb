package net.dalsalix.mc.protocol.codec;

import java.io.IOException;

import net.dalsalix.mc.m.message.RawPayload;

/**
 * {@link Serializer} that just copies the body of the packets without trying to interpret or transform it in any way.
 */
public class RawBytesCodec extends Serializer<RawPayload>
{
	/**
	 * Reads a u16 little-endian length and then that many bytes; claimedLength is not used.
	 */
	protected RawPayload readRaw(PacketReader reader, int claimedLength) throws IOException
	{
		return new RawPayload(reader.readShortBytes());
	}

	@Override
	protected RawPayload readBody(PacketReader reader, int claimedLength) throws IOException
	{
		return readRaw(reader, claimedLength);
	}
}
