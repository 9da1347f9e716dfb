/*
 * Computes CMAC-based signatures from symmetric keys, and supplies the AES cipher and nonce
 * helpers that go with them. getSignatureBuilder picks one of two private routines by hash
 * algorithm and returns it as a SignatureBuilder lambda, so callers choose the algorithm once and
 * sign later. Both routines first check that the key is an AES key whose own hash algorithm
 * matches the routine. Each then calls Cmac.compute with the length argument 8. Every non-AES path
 * in the class ends in ProtocolException code 21.
 */
package net.dalsalix.mc.m.crypto;

import java.util.Arrays;

import net.dalsalix.cipher.CipherEngine;
import net.dalsalix.crypto.BlockCipherType;
import net.dalsalix.crypto.CipherMode;
import net.dalsalix.crypto.Cmac;
import net.dalsalix.crypto.CryptoProvider;
import net.dalsalix.crypto.PaddingMode;
import net.dalsalix.crypto.RandomSource;
import net.dalsalix.mc.protocol.ProtocolException;
import net.dalsalix.mc.model.HashAlgorithm;
import net.dalsalix.mc.model.SymmetricCipherAlgorithm;
import net.dalsalix.mc.model.SymmetricKey;

/** Signature algorithms using symmetric keys.
  */
public class SymmetricSignatures
{
    /**
     * Any hash algorithm other than the two CMAC variants throws UnsupportedOperationException
     * here, at lookup time rather than at signing time.
     */
    public static SignatureBuilder getSignatureBuilder (HashAlgorithm algo)
    {
        switch (algo)
        {
        case Cmac8:
            return (SymmetricKey key, byte[] nonce, byte[] optionalData, byte[] data) ->
                computeCmac8(key, nonce, optionalData, data);
        case Cmac2_8:
            return (SymmetricKey key, byte[] nonce, byte[] optionalData, byte[] data) ->
                computeCmac2_8(key, nonce, optionalData, data);
        default:
            throw new UnsupportedOperationException();
        }
    }


    /**
     * AES is the only accepted cipher, and its engine is built in CBC mode with PKCS5 padding.
     */
    public static CipherEngine getCipher (SymmetricCipherAlgorithm type)
        throws ProtocolException
    {
        switch (type)
        {
        case Aes:
            return CryptoProvider.getInstance().createCipher(BlockCipherType.Aes, CipherMode.CBC, PaddingMode.Pkcs5);
        default:
            throw new ProtocolException(21);
        }
    }


    /**
     * Each call fills a fresh 16-byte array, one AES block, from the shared RandomSource.
     */
    public static byte[] generateNonce (SymmetricCipherAlgorithm type)
        throws ProtocolException
    {
        switch (type)
        {
            case Aes:
                byte[] result = new byte[16];
                RandomSource.getInstance().nextBytes(result);
                return result;
            default:
                throw new ProtocolException(21);
        }
    }


    /**
     * Signs the nonce mixed with data, and passes optionalData to the CMAC unchanged.
     */
    private static byte[] computeCmac8 (SymmetricKey key, byte[] nonce, byte[] optionalData, byte[] data)
        throws ProtocolException
    {
        if (key.getCipherAlgorithm() != SymmetricCipherAlgorithm.Aes)
        {
            throw new ProtocolException(21,
                "Unknown hash algorithm "+key.getCipherAlgorithm()+".");
        }
        if (key.getHashAlgorithm() != HashAlgorithm.Cmac8)
        {
            throw new ProtocolException(20);
        }

        // XOR the data into the tail of the nonce, extending the nonce if the data is longer.
        byte[] xorData = nonce.clone();
        // Null data leaves the nonce copy untouched, so the CMAC covers the nonce alone; the
        // caller's own nonce array is never changed because the XOR works on a clone.
        if (data != null)
        {
            // Example: with a 16-byte nonce and 4 data bytes, only nonce bytes 12 to 15 change.
            // With 20 data bytes the copy is first grown to 20 by appending zeros, so the result
            // is the nonce followed by zeros, XOR the data.
            if (data.length > xorData.length)
            {
                xorData = Arrays.copyOf(xorData, data.length);
            }
            for (int i=0; i<data.length; i++)
            {
                xorData[(xorData.length - data.length)+i] ^= data[i];
            }
        }


        try
        {
            return Cmac.compute(key.getKey(), xorData, 8, optionalData);
        }
        catch (Exception ex)
        {
            // Failures from Cmac.compute reach callers as an unchecked RuntimeException, not as
            // ProtocolException.
            throw new RuntimeException(ex);
        }
    }


    /**
     * MACs only the nonce under a subkey derived from the key. Any non-null data, even an empty
     * array, throws ProtocolException code 0.
     */
    private static byte[] computeCmac2_8 (SymmetricKey key, byte[] nonce, byte[] optionalData, byte[] data)
        throws ProtocolException
    {
        if (key.getCipherAlgorithm() != SymmetricCipherAlgorithm.Aes)
        {
            throw new ProtocolException(21,
                "Unknown hash algorithm "+key.getCipherAlgorithm()+".");
        }
        if (key.getHashAlgorithm() != HashAlgorithm.Cmac2_8)
        {
            throw new ProtocolException(20);
        }
        if (data != null)
        {
            throw new ProtocolException(0);
        }


        CipherEngine blockCipher = CryptoProvider.getInstance().createCipher(BlockCipherType.Aes, CipherMode.ECB, PaddingMode.None);
        // ECB takes no IV, hence null, and the key is set before the encryptor is taken.
        blockCipher.setIv(null);
        blockCipher.setKey(key.getKey());
        try
        {
            // The key bytes are encrypted under that same key, and the output becomes the CMAC key
            // over the nonce with null optional data.
            byte[] subkey = blockCipher.encryptor().transform(key.getKey(), 0, key.getKey().length);
            return Cmac.compute(subkey, nonce, 8, null);
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }


    /**
     * Declares ProtocolException so the builder lambdas can throw the checked exceptions raised by
     * the key checks.
     */
    public interface SignatureBuilder
    {
        public byte[] buildSignature (
            SymmetricKey key, byte[] nonce, byte[] optionalData, byte[] data)
            throws ProtocolException;
    }
}
