/*
 * Reads little-endian fixed-width integers, length-prefixed byte arrays, lists and a
 * variable-length integer format from a wrapped stream. Every read waits for all its bytes and
 * throws an IOException if the stream ends first.
 */
package net.dalsalix.mc.protocol.codec;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.dalsalix.codec.LittleEndianCodec;
import net.dalsalix.mc.m.message.Timestamp;
import net.dalsalix.mc.util.Function;

public class PacketReader
{
	private final DataInputStream stream;

	public PacketReader(InputStream stream)
	{
		this.stream = new DataInputStream(stream);
	}

	public byte[] readBytes(int count) throws IOException
	{
		byte[] bytes = new byte[count];
		stream.readFully(bytes);
		return bytes;
	}

	public long readLong48() throws IOException
	{
		byte[] bytes = readExactBytes(6);
		return LittleEndianCodec.decodeUint48(bytes);
	}

	public byte[] readExactBytes(int count) throws IOException
	{
		return readBytes(count);
	}

	public long readUnsignedInt() throws IOException
	{
		byte[] bytes = readExactBytes(4);
		return LittleEndianCodec.decodeUint32(bytes);
	}

	public int readUnsignedShort() throws IOException
	{
		byte[] bytes = readExactBytes(2);
		return LittleEndianCodec.decodeUint16(bytes);
	}

	/**
	 * Decodes the format written by PacketWriter.writePrimitive into a little-endian array of
	 * claimedLength bytes. Each leading 0xFF adds seven bytes to read. The header's leading one
	 * bits then count the bytes that follow, and its remaining bits are the most significant part.
	 * Example with claimedLength 2: 0x81 0x23 has one leading one bit, so one byte follows; 0x01
	 * goes to index 1 and 0x23 to index 0, giving 0x0123.
	 */
	public byte[] readVarLengthBytes(int claimedLength) throws IOException
	{
		int trailingBytes = 0;
		while (true)
		{
			byte header = stream.readByte();

			if (header != -1)
			{
				int embeddedLength = 1;
				for (int i = 1; i < 8; ++i)
				{
					byte mask = (byte)(1 << (8 - i));

					if ((header & mask) != 0)
					{
						++embeddedLength;
					}
					else
					{
						break;
					}
				}

				int bytesToRead = (embeddedLength + (8 * trailingBytes)) - trailingBytes - 1;

				byte mask = 1;
				for (int i = 0; i < 8 - embeddedLength; ++i)
				{
					mask <<= 1;
					mask |= 1;
				}

				byte firstByte = (byte)(header & mask);

				int totalLength = bytesToRead;
				if (firstByte != 0)
				{
					++totalLength;
				}

				if (totalLength > claimedLength)
				{
					throw new IOException("Primitive doesn't fit in expected size (" + totalLength + "/" + claimedLength + ").");
				}

				byte[] bytes = new byte[claimedLength];

				if (firstByte != 0)
				{
					bytes[totalLength - 1] = firstByte;
				}

				for (int i = 0; i < bytesToRead; ++i)
				{
					byte b = stream.readByte();

					bytes[bytesToRead - i - 1] = b;
				}

				return bytes;
			}
			else
			{
				++trailingBytes;
			}
		}
	}

	public int readByteValue() throws IOException
	{
		// The byte is sign-extended, so the result ranges from -128 to 127; callers mask with 0xff
		// for unsigned values.
		return readExactBytes(1)[0];
	}

	public byte readCount() throws IOException
	{
		return readVarLengthBytes(1)[0];
	}

	public byte[] readShortBytes() throws IOException
	{
		int count = readUnsignedShort();
		return readBytes(count);
	}

	public byte[] readByteBytes() throws IOException
	{
		int count = readByteValue() & 0xff;
		return readBytes(count);
	}

	public <T> List<T> readList(Class<T> clazz, Function<PacketReader, T, ? extends IOException> reader) throws IOException
	{
		// Masking gives counts from 0 to 255; a single byte 0x05 means five entries.
		int count = readCount() & 0xff;

		List<T> result = new ArrayList<>(count);
		for (int i = 0; i < count; ++i)
		{
			T v = reader.invoke(this);
			result.add(v);
		}

		return result;
	}

	public Timestamp readTimestamp() throws IOException
	{
		return new Timestamp(readLong48());
	}
}
