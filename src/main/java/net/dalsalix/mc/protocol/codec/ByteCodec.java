/*
 * Encodes a ControlEvent as one byte, its status value narrowed to a byte, after the version byte
 * that write2 adds; decoding is unsupported.
 */
package net.dalsalix.mc.protocol.codec;

import java.io.IOException;

import net.dalsalix.mc.m.message.ControlEvent;

public class ByteCodec extends Serializer<ControlEvent> {

    @Override
    protected void writeBody(PacketWriter writer, ControlEvent state, int version) throws IOException {
        writer.writeByte((byte) state.getStatus().getValue());
    }

}
