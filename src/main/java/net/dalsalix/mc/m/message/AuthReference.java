package net.dalsalix.mc.m.message;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Names the key and the auth epoch a wrapped command is meant for; ChallengeCodec writes the key
 * reference, then the epoch as u32 little-endian like the protocol's other fixed integers.
 */
public class AuthReference extends Packet
{
    private final byte[] keyRef;
    private final Integer epoch;

    public AuthReference (byte[] keyRef, Integer epoch)
    {
        this.keyRef = keyRef;
        this.epoch = epoch;
    }

    public byte[] getNonce()
    {
        return keyRef;
    }

    public byte[] getData()
    {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(epoch).array();
    }
}
