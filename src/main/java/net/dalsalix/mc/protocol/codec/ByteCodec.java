package net.dalsalix.mc.protocol.codec;

import net.dalsalix.mc.protocol.model.StatusMessage;

public class ByteCodec extends Serializer<StatusMessage> {

    @Override
    protected void writeBody(PacketWriter writer, StatusMessage state, int version) {
        // Only the low 8 bits of the status value are written.
        writer.writeByte((byte) state.getStatus().getValue());
    }

}
