/*
 * Static helpers around the codecs: byte-array wrappers for Serializer.read and write2, hex
 * conversion in both directions, wrapping of raw arrays into an ItemList, and encoding of a single
 * TaggedItem that bypasses write2 and its leading version byte.
 */
package net.dalsalix.mc.protocol.codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;

import net.dalsalix.mc.protocol.ProtocolException;
import net.dalsalix.mc.m.message.ItemList;
import net.dalsalix.mc.m.message.TaggedItem;

public class Serialization {
	
	public static <T> T deserialize(byte[] data, Serializer<T> ser) {
		return ser.read(new ByteArrayInputStream(data));
	}

	public static String toHex(byte[] values) {
		return toHex(values, null);
	}

	/**
	 * Writes two lowercase hex digits for each byte and puts the separator only between bytes. For
	 * example, {0x0a, -1} with ":" gives "0a:ff", and an empty array gives an empty string.
	 */
	public static String toHex(byte[] values, String separator) {
		StringBuilder buffer = new StringBuilder(values.length * 2);
		Formatter formatter = new Formatter(buffer);
		boolean first = true;
		for (byte value : values) {
			if (separator != null && !first) {
				formatter.flush();
				buffer.append(separator);
			}
			formatter.format("%02x", value);
			first = false;
		}
		formatter.close();
		return buffer.toString();
	}

	/**
	 * Each array becomes a TaggedItem with a null first argument; a null list gives null rather
	 * than an empty ItemList.
	 */
	public static ItemList toMessage(List<byte[]> items) {
		if (items == null)
			return null;
		List<TaggedItem> payloadItems = new ArrayList<>();
		for (byte[] data : items)
			payloadItems.add(new TaggedItem(null, data));
		return new ItemList(payloadItems);
	}

	/**
	 * A null string throws IllegalArgumentException and an odd length throws
	 * NumberFormatException. Each digit pair is parsed in base 16, so "0aff" gives {0x0a, (byte)
	 * 0xff}, and a non-hex pair throws from Integer.parseInt.
	 */
	public static byte[] fromHex(String hex) {
		if (hex == null)
			throw new IllegalArgumentException();
		
		int len = hex.length();
		if(len % 2 != 0)
			throw new NumberFormatException();
		
		byte[] data = new byte[len / 2];
		for (int i = 0; i < data.length; i++) {
			int start = 2 * i;
			String hexVal = hex.substring(start, start + 2);
			int val = Integer.parseInt(hexVal, 16);
			data[i] = (byte) val;
		}
		
		return data;
	}
	
	public static <T> byte[] serialize(Serializer<T> codec, T obj) throws ProtocolException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		codec.write2(out, obj);
		return out.toByteArray();
	}
	
	public static byte[] serializeEntry(TaggedItem i) throws ProtocolException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PacketWriter writer = new PacketWriter(out);
		
		try {
			ItemListCodec.writeItem(writer, i);
		} catch (IOException e) {
			throw new ProtocolException(28, e);
		}
		return out.toByteArray();
	}
	
}
