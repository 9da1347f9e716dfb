package net.dalsalix.mc.protocol.codec;

import net.dalsalix.mc.protocol.model.Challenge;

public class ChallengeCodec extends Serializer<Challenge> {

    @Override
    protected void writeBody(PacketWriter writer, Challenge state, int version) {
        // Field order is fixed: marker 2, then nonce, then data.
        writer.writeVarByte((byte) 2);
        writer.writeRawBytes(state.getNonce());
        writer.writeRawBytes(state.getData());
    }

}
