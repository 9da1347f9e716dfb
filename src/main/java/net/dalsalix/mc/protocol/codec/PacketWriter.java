/*
 * Writes the counterparts of PacketReader's formats straight to the wrapped stream: little-endian
 * fixed-width integers, byte arrays with a two-byte length, lists with a variable-length count,
 * and the variable-length integer encoding.
 */
package net.dalsalix.mc.protocol.codec;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import net.dalsalix.codec.LittleEndianCodec;
import net.dalsalix.mc.m.message.Timestamp;
import net.dalsalix.mc.util.BiCallback;

public class PacketWriter
{
	private final DataOutputStream out;

	public PacketWriter(OutputStream out)
	{
		this.out = new DataOutputStream(out);
	}

	/**
	 * Determines the number of bits used to encode the specified byte, i.e. the largest index (1-8) of a set bit, by
	 * interpreting the byte according to big-endian bit order.
	 */
	private static int highestBitIndex(byte x)
	{
		int index;
		for (index = 8; index > 0; --index)
		{
			int mask = 1 << (index - 1);
			if ((x & mask) != 0)
			{
				break;
			}
		}

		return index;
	}

	/**
	 * Counts bits up to the highest set bit of a little-endian array, ignoring zero high bytes.
	 * For example, [0x23, 0x01] gives 8 + 1 = 9, and an empty or all-zero array gives 0.
	 */
	private static int bitLength(byte[] bytes)
	{
		int trimmedLength = trimmedLength(bytes);
		if (trimmedLength == 0)
		{
			return 0;
		}

		int index = trimmedLength - 1;
		byte firstByte = bytes[index];

		int usedBitsInFirstByte = highestBitIndex(firstByte);

		return (index * 8) + usedBitsInFirstByte;
	}

	private static int trimmedLength(byte[] bytes)
	{
		int result = bytes.length;
		while (result > 0)
		{
			if (bytes[result - 1] == 0)
			{
				--result;
			}
			else
			{
				break;
			}
		}

		return result;
	}

	public void writeByte(byte v) throws IOException
	{
		writeAll(new byte[] { v });
	}

	public void writeInt(int v) throws IOException
	{
		// Writes two bytes, matching readUnsignedShort on the reading side.
		byte[] bytes = LittleEndianCodec.encodeUint16(v);
		writeAll(bytes);
	}

	public void writeLong(long v) throws IOException
	{
		byte[] bytes = LittleEndianCodec.encodeUint48(v);
		writeAll(bytes);
	}

	public <T> void writeList(List<T> list, BiCallback<T, PacketWriter, ? extends IOException> writer) throws IOException
	{
		if (list != null)
		{
			// The size is cast to a byte, so only counts up to 255 fit readList's range.
			writeVarByte((byte)list.size());
			for (T entry : list)
			{
				writer.accept(entry, this);
			}
		}
		else
		{
			writeVarByte((byte)0);
		}
	}

	public void writeTimestamp(Timestamp v) throws IOException
	{
		writeLong(v.getMillis());
	}

	public void writeRawBytes(byte[] bytes) throws IOException
	{
		out.write(bytes);
	}

	public void writeVarByte(byte v) throws IOException
	{
		byte[] bytes = { v };
		writePrimitive(bytes);
	}

	public void writeAll(byte[] bytes) throws IOException
	{
		out.write(bytes);
	}

	/**
	 * Writes the little-endian number in {@code data} using the variable length encoding, most significant byte
	 * first.
	 */
	public void writePrimitive(byte[] data) throws IOException
	{
		int bitLength = bitLength(data);
		if (bitLength == 0)
		{
			out.write(0);
			return;
		}

		// Each output byte carries seven payload bits. Example for [0x23, 0x01]: 9 bits give
		// length 2 and no 0xFF prefixes, and the header 0x80 merges with the top byte 0x01 into
		// 0x81, followed by 0x23. A count of 200 has 8 bits and is written as 0x80 then 0xC8.
		int length = (bitLength + 6) / 7;
		int trailingBytes = (length - 1) / 8;

		// Lengths beyond eight bytes are expressed by 0xFF prefixes, one for each full group of
		// eight.
		for (int i = 0; i < trailingBytes; ++i)
		{
			out.write(-1);
		}

		int headerLength = ((length - 1) % 8) + 1;
		int significantHeaderBits = headerLength - 1;
		byte headerMask = (byte)(((1 << significantHeaderBits) - 1) << (8 - significantHeaderBits));

		int bytesExceedingHeader = length - trailingBytes - 1;
		byte headerByte;
		if (data.length > bytesExceedingHeader)
		{
			headerByte = (byte)(headerMask | data[bytesExceedingHeader]);

		}
		else
		{
			headerByte = headerMask;
		}

		out.write(headerByte);

		for (int i = 0; i < bytesExceedingHeader; ++i)
		{
			out.write(data[bytesExceedingHeader - i - 1]);
		}
	}

	public void writeBytes(byte[] value) throws IOException
	{
		if (value != null)
		{
			writeInt(value.length);
			writeRawBytes(value);
		}
		else
		{
			// A null array is written with length 0, so it reads back as an empty array rather
			// than null.
			writeInt(0);
		}
	}
}
