package net.dalsalix.crypto;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.dalsalix.cipher.CipherException;

/**
 * AES-CMAC (NIST SP 800-38B). The chaining value starts at iv, or at zero when iv is null (plain
 * CMAC); the first macLength bytes of the tag are returned.
 */
public class Cmac {
    public static byte[] compute(byte[] key, byte[] data, int macLength, byte[] iv) throws CipherException {
        try {
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            byte[] k1 = doubled(aes.doFinal(new byte[16]));
            byte[] k2 = doubled(k1);

            int blocks = Math.max(1, (data.length + 15) / 16);
            boolean complete = data.length > 0 && data.length % 16 == 0;
            byte[] x = iv == null ? new byte[16] : iv.clone();
            for (int i = 0; i < blocks; i++) {
                int offset = i * 16;
                int length = Math.min(16, data.length - offset);
                byte[] block = new byte[16];
                System.arraycopy(data, offset, block, 0, length);
                if (i == blocks - 1) {
                    if (!complete)
                        block[length] = (byte) 0x80;
                    xor(block, complete ? k1 : k2);
                }
                xor(x, block);
                x = aes.doFinal(x);
            }
            return Arrays.copyOf(x, macLength);
        } catch (GeneralSecurityException e) {
            throw new CipherException(e);
        }
    }

    // Left shift by one bit in GF(2^128), reduced by 0x87.
    private static byte[] doubled(byte[] b) {
        byte[] r = new byte[16];
        for (int i = 0; i < 16; i++)
            r[i] = (byte) ((b[i] << 1) | (i < 15 ? (b[i + 1] & 0xff) >>> 7 : 0));
        if ((b[0] & 0x80) != 0)
            r[15] ^= (byte) 0x87;
        return r;
    }

    private static void xor(byte[] target, byte[] b) {
        for (int i = 0; i < 16; i++)
            target[i] ^= b[i];
    }
}
