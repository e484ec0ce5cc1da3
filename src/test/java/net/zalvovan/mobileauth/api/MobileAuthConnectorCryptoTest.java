/*
 * Tests the connector's encrypt, decrypt and hash on a connector that is never connected, using
 * fixed keys and test vectors; the cipher or HMAC used follows the type carried by the CipherKey
 * or HMac.
 */
package net.zalvovan.mobileauth.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import net.zalvovan.mobileauth.api.domain.CipherKey;
import net.zalvovan.mobileauth.api.domain.HMac;
import net.zalvovan.module.crypto.CryptoUtil;

import org.junit.Test;

public class MobileAuthConnectorCryptoTest {

    private final MobileAuthConnector connector = new MobileAuthConnector();

    @Test
    public void aesCbcEncryptsLikeNistVectorAndDecrypts() throws Exception {
        // NIST SP 800-38A F.2.1, first block (PKCS5 padding adds a second one)
        CipherKey key = new CipherKey(CipherKey.CipherType.CIPHER_AES_128_CBC,
                CryptoUtil.hex2Bytes("2b7e151628aed2a6abf7158809cf4f3c"),
                CryptoUtil.hex2Bytes("000102030405060708090a0b0c0d0e0f"));
        byte[] plain = CryptoUtil.hex2Bytes("6bc1bee22e409f96e93d7e117393172a");

        byte[] encrypted = connector.encrypt(plain, key);

        // The 16-byte input grows to 32 bytes, so only the first block is compared with the
        // expected value.
        assertEquals(32, encrypted.length);
        assertEquals("7649abac8119b246cee98e9b12e9197d", CryptoUtil.bytes2Hex(Arrays.copyOf(encrypted, 16)));
        assertArrayEquals(plain, connector.decrypt(encrypted, key));
    }

    @Test
    public void rc4EncryptsLikePublishedVectorAndDecrypts() throws Exception {
        // RC4 needs no IV, so null is passed; as a stream cipher it keeps the length, 9 bytes in
        // and 9 out.
        CipherKey key = new CipherKey(CipherKey.CipherType.CIPHER_RC4_40, "Key".getBytes(), null);

        byte[] encrypted = connector.encrypt("Plaintext".getBytes(), key);

        // Decryption with the same key reverses it, since RC4 XORs the same keystream both ways.
        assertEquals("bbf316e8d940af0ad3", CryptoUtil.bytes2Hex(encrypted));
        assertArrayEquals("Plaintext".getBytes(), connector.decrypt(encrypted, key));
    }

    @Test
    public void hashFollowsHmacType() throws Exception {
        byte[] data = "what do ya want for nothing?".getBytes();
        byte[] key = "Jefe".getBytes();

        // RFC 2202 and RFC 4231, test case 2
        assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79",
                CryptoUtil.bytes2Hex(connector.hash(data, new HMac(HMac.HMacType.HMAC_SHA1, key))));
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
                CryptoUtil.bytes2Hex(connector.hash(data, new HMac(HMac.HMacType.HMAC_SHA256, key))));
        // With HMAC_NONE the data comes back as the very same array, neither hashed nor copied.
        assertSame(data, connector.hash(data, new HMac(HMac.HMacType.HMAC_NONE, key)));
    }
}
