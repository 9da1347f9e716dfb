/*
 * Holds a fixed byte constant encoded from a string literal in the platform default charset.
 */
package net.dalsalix.mc.protocol;

public class ProtocolHeader {
    public static final byte[] MAGIC = "vendor.example:1".getBytes();
}
