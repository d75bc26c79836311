package com.aliyun.odps.studio.component.util;

import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of request bodies. A key travels as the Base64 text of its bytes.
 */
public class AESUtil {
    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    /**
     * A new random 128-bit key, Base64-encoded.
     */
    public static String genAESKey() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance(ALGORITHM);
        // 128 bits: 16 key bytes, 24 Base64 characters.
        generator.init(128, new SecureRandom());
        return Base64.getEncoder().encodeToString(generator.generateKey().getEncoded());
    }

    public static byte[] encryptByAES(byte[] data, String key) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The decoded key must be 16, 24 or 32 bytes, else init throws. Padding rounds the output
        // up to a multiple of 16: 20 bytes in give 32 out, and 16 give 32.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(key), ALGORITHM));
        return cipher.doFinal(data);
    }
}
