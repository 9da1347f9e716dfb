/*
 * Decodes an Element from a flags byte, an owner-type byte, an unsigned short id and two strings
 * read with readByteBytes and decoded in the platform default charset. Only the lowest flags bit
 * is used, and it becomes the Element's boolean. Writing is not overridden, so a write throws
 * UnsupportedOperationException.
 */
package net.dalsalix.mc.protocol.codec;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.dalsalix.mc.protocol.ProtocolException;
import net.dalsalix.mc.m.message.Element;

public class AuthInfoCodec extends Serializer {

    @Override
    protected Object readBody(PacketReader r, int version) throws IOException, ProtocolException {
        return this.readAuthInfo(r, version);
    }

    protected Element readAuthInfo(PacketReader r, int version) throws IOException, ProtocolException {
        int flags = r.readByteValue();
        // Only type bytes 1 and 2 are mapped; any other value fails with ProtocolException code 28
        // before the rest of the body is read.
        Element.HeaderMode type = OWNER_TYPES.get(r.readByteValue());
        if (type == null) {
            throw new ProtocolException(28);
        } else {
            int entityId = r.readUnsignedShort();
            String tacCode = new String(r.readByteBytes());
            String name = new String(r.readByteBytes());
            return new Element(type, entityId, (flags & 1) != 0, tacCode, name);
        }
    }

    private static final Map<Integer, Element.HeaderMode> OWNER_TYPES;

    static {
        OWNER_TYPES = new HashMap<>();
        OWNER_TYPES.put(1, Element.HeaderMode.OwnerMode);
        OWNER_TYPES.put(2, Element.HeaderMode.Unauthenticated);
    }
}
