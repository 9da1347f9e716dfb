/*
 * Encodes an AuthReference as var-byte 2, then its nonce and then its data through writeRawBytes;
 * decoding is unsupported.
 */
package net.dalsalix.mc.protocol.codec;

import java.io.IOException;

import net.dalsalix.mc.m.message.AuthReference;

public class ChallengeCodec extends Serializer<AuthReference> {

    @Override
    protected void writeBody(PacketWriter writer, AuthReference state, int version) throws IOException {
        writer.writeVarByte((byte) 2);
        writer.writeRawBytes(state.getNonce());
        writer.writeRawBytes(state.getData());
    }

}
