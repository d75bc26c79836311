package com.aliyun.odps.studio.component.util;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * RSA key pairs and encryption for key exchange with the services. Keys travel as the Base64 text
 * of their X.509 (public) or PKCS#8 (private) encoding.
 */
public class RSAUtil {
    public static final String PUBLIC_KEY = "RSAPublicKey";
    public static final String PRIVATE_KEY = "RSAPrivateKey";
    private static final String ALGORITHM = "RSA";
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    /**
     * A new 2048-bit key pair under the names {@link #PUBLIC_KEY} and {@link #PRIVATE_KEY}.
     */
    public static Map<String, String> getKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(ALGORITHM);
        // 2048 bits: every cipher block is 256 bytes.
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        Map<String, String> keys = new HashMap<>();
        // getEncoded gives X.509 for the public key and PKCS#8 for the private one, the forms the
        // key specs below read back.
        keys.put(PUBLIC_KEY, Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()));
        keys.put(PRIVATE_KEY, Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded()));
        return keys;
    }

    /**
     * Encrypts the UTF-8 bytes of the text and returns the result Base64-encoded.
     */
    public static String encryptByPublicKey(String data, String publicKey) throws Exception {
        PublicKey key = KeyFactory.getInstance(ALGORITHM)
            .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // PKCS#1 padding takes 11 bytes, so the UTF-8 text may be at most 245 bytes; a longer text
        // throws. The output is always 256 bytes, 344 Base64 characters.
        return Base64.getEncoder().encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    public static byte[] decryptByPrivateKey(byte[] data, String privateKey) throws Exception {
        PrivateKey key = KeyFactory.getInstance(ALGORITHM)
            .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey)));
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key);
        // data is the raw 256-byte block, not Base64, so text from encryptByPublicKey must be
        // decoded first.
        return cipher.doFinal(data);
    }
}
