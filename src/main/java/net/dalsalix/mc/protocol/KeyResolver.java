/*
 * Finds a SymmetricKey by reference bytes; the codecs here treat a null result as an unknown key.
 */
package net.dalsalix.mc.protocol;

import net.dalsalix.mc.model.SymmetricKey;

public interface KeyResolver {
    SymmetricKey resolve(byte[] keyRef);
}
