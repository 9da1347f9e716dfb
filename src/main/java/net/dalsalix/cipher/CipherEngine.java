package net.dalsalix.cipher;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A block cipher with a fixed mode and padding; key and IV are set before a transform is made.
 * A null IV is for modes without one (ECB).
 */
public class CipherEngine {
    private final String algorithm;
    private final String transformation;
    private byte[] key;
    private byte[] iv;

    public CipherEngine(String algorithm, String transformation) {
        this.algorithm = algorithm;
        this.transformation = transformation;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    public void setIv(byte[] iv) {
        this.iv = iv;
    }

    public CipherTransform encryptor() throws CipherException {
        return create(Cipher.ENCRYPT_MODE);
    }

    public CipherTransform decryptor() throws CipherException {
        return create(Cipher.DECRYPT_MODE);
    }

    private CipherTransform create(int mode) throws CipherException {
        final Cipher cipher;
        try {
            cipher = Cipher.getInstance(transformation);
            SecretKeySpec keySpec = new SecretKeySpec(key, algorithm);
            if (iv != null)
                cipher.init(mode, keySpec, new IvParameterSpec(iv));
            else
                cipher.init(mode, keySpec);
        } catch (GeneralSecurityException e) {
            throw new CipherException(e);
        }
        return (data, offset, length) -> {
            try {
                return cipher.doFinal(data, offset, length);
            } catch (GeneralSecurityException e) {
                throw new CipherException(e);
            }
        };
    }
}
