/*
 * Wraps javax.crypto.Cipher for one fixed transformation, built once from its three parts; every
 * encrypt or decrypt call gets a new Cipher, so calls share no cipher state.
 */
package net.zalvovan.module.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Block cipher over javax.crypto, such as AES/CBC/PKCS5Padding.
 * Failures are thrown as IllegalStateException.
 */
public class BlockCipher {

    private final String algorithm;
    private final String transformation;

    private BlockCipher(String algorithm, String mode, String padding) {
        this.algorithm = algorithm;
        // For example getInstance("AES", "CBC", "PKCS5Padding") gives "AES/CBC/PKCS5Padding",
        // while the key spec uses just "AES".
        this.transformation = algorithm + "/" + mode + "/" + padding;
    }

    public static BlockCipher getInstance(String algorithm, String mode, String padding) {
        return new BlockCipher(algorithm, mode, padding);
    }

    public byte[] encrypt(byte[] key, byte[] iv, byte[] data) {
        return doFinal(Cipher.ENCRYPT_MODE, key, iv, data);
    }

    public byte[] decrypt(byte[] key, byte[] iv, byte[] data) {
        return doFinal(Cipher.DECRYPT_MODE, key, iv, data);
    }

    private byte[] doFinal(int mode, byte[] key, byte[] iv, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(mode, new SecretKeySpec(key, algorithm), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
