/*
 * Reads and writes a list of tagged items: a variable-length count, then each item. An item is a
 * header byte with the message type's ordinal in its low seven bits and, in its top bit, whether a
 * tag byte and a one-byte id follow. The content comes last, with a two-byte length. Read errors
 * are wrapped in a ProtocolException with code 0x1c.
 */
package net.dalsalix.mc.protocol.codec;

import java.io.IOException;

import net.dalsalix.mc.protocol.ProtocolException;
import net.dalsalix.mc.m.message.ItemList;
import net.dalsalix.mc.m.message.MessageType;
import net.dalsalix.mc.m.message.TaggedItem;
import net.dalsalix.mc.util.BiCallback;
import net.dalsalix.mc.util.Function;

public class ItemListCodec extends Serializer<ItemList>
{
	protected void writeItems(PacketWriter w, ItemList v, int claimedLength) throws IOException
	{
		w.writeList(v.getEnvelopes(), new BiCallback<TaggedItem, PacketWriter, IOException>()
		{
			@Override
			public void accept(TaggedItem item, PacketWriter writer) throws IOException
			{
				writeItem(writer, item);
			}
		});
	}

	protected ItemList readItems(PacketReader reader, int claimedLength) throws ProtocolException
	{
		try
		{
			Function<PacketReader, TaggedItem, IOException> itemReader = new Function<PacketReader, TaggedItem, IOException>()
			{
				@Override
				public TaggedItem invoke(PacketReader i) throws IOException
				{
					return readItem(i);
				}
			};

			return new ItemList(reader.readList(TaggedItem.class, itemReader));
		}
		catch (IOException cause)
		{
			throw new ProtocolException(0x1c, cause);
		}
	}

	public static TaggedItem readItem(PacketReader r) throws IOException
	{
		int inner = r.readByteValue();
		int typeCode = inner & 0x7f;
		MessageType[] types = MessageType.values();
		// The code indexes MessageType's declaration order, so reordering that enum changes what
		// each code means on the wire.
		if (typeCode >= types.length)
		{
			throw new IOException("Unknown message type " + typeCode);
		}
		MessageType type = types[typeCode];

		boolean hasTag = (inner & 0x80) != 0;
		int tagByte = hasTag ? r.readByteValue() : 0;

		boolean extraTaskInfoFlag = (tagByte & 1) != 0;
		// The id is read unsigned, so an id of 200, sent by writeItem as byte 0xC8, reads back as
		// 200.
		Integer tag = extraTaskInfoFlag ? Integer.valueOf(r.readByteValue() & 0xff) : null;

		byte[] bytes = r.readShortBytes();
		return new TaggedItem(type, tag, bytes);
	}

	public static void writeItem(PacketWriter w, TaggedItem v) throws IOException
	{
		if (v.getType() != null)
		{
			boolean hasTag = v.getId() != null;

			int inner = v.getType().ordinal();
			if (hasTag)
			{
				inner |= 0x80;
			}

			w.writeByte((byte)inner);

			if (hasTag)
			{
				// This is always 1, because hasTag already requires an id; that makes readItem
				// read the id byte that follows.
				byte tag = (byte)(v.getId() != null ? 1 : 0);
				w.writeByte(tag);
				w.writeByte(v.getId().byteValue());
			}

			w.writeBytes(v.getContent());
		}
		else
		{
			// Items without a type are written as bare content, with no header byte and no length.
			w.writeRawBytes(v.getContent());
		}
	}

	@Override
	protected ItemList readBody(PacketReader reader, int claimedLength) throws ProtocolException
	{
		return readItems(reader, claimedLength);
	}

	@Override
	protected void writeBody(PacketWriter data, ItemList v, int claimedLength) throws IOException
	{
		writeItems(data, (ItemList)v, claimedLength);
	}
}
