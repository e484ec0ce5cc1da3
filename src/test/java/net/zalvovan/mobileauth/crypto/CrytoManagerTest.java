/*
 * Tests CrytoManager with bundles that pick the cipher and HMAC type per message id; the key and
 * HMAC lists must be set before encrypting or hashing. JUnit makes a new instance per test, so
 * each test starts with a manager that has no lists.
 */
package net.zalvovan.mobileauth.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.protobuf.ByteString;

import java.util.Arrays;

import net.zalvovan.gsf.crypto.GsfCrypoto;
import net.zalvovan.mobileauth.crypto.bundle.CipherBundle;
import net.zalvovan.mobileauth.crypto.bundle.HMACBundle;
import net.zalvovan.module.crypto.CryptoUtil;

import org.junit.Test;

public class CrytoManagerTest {

	// message 7 is sent with AES-128-CBC and HMAC-SHA256, every other one with RC4-40 and HMAC-SHA1
	private final CrytoManager manager = new CrytoManager(new CipherBundle() {
		public int getCipherType(int msgId) {
			return msgId == 7 ? GsfCrypoto.CipherType.CIPHER_AES_128_CBC_VALUE : GsfCrypoto.CipherType.CIPHER_RC4_40_VALUE;
		}
	}, new HMACBundle() {
		public int getHMACType(int msgId) {
			return msgId == 7 ? GsfCrypoto.HMACType.HMAC_SHA256_VALUE : GsfCrypoto.HMACType.HMAC_SHA1_VALUE;
		}
	});

	/**
	 * Every key gets the same 16-byte IV; the AES secret is 16 bytes as AES-128 needs, and the RC4
	 * one is 5 bytes, which is 40 bits.
	 */
	private static GsfCrypoto.CipherKeyInfo key(GsfCrypoto.CipherType type, String secret) {
		return GsfCrypoto.CipherKeyInfo.newBuilder().setCipherType(type)
				.setSecretKey(ByteString.copyFromUtf8(secret))
				.setAesInitVec(ByteString.copyFromUtf8("iv-of-16-bytes!!")).build();
	}

	@Test
	public void payloadRoundTripsWithTheBundlesCipher() throws Exception {
		manager.setCipherKeyList(GsfCrypoto.CipherKeyList.newBuilder()
				.addKeyInfos(key(GsfCrypoto.CipherType.CIPHER_RC4_40, "rc4-k"))
				.addKeyInfos(key(GsfCrypoto.CipherType.CIPHER_AES_128_CBC, "aes-key-16-bytes")).build());
		byte[] payload = "payload of a message".getBytes();

		// Message 7 goes through AES-128-CBC and message 8 through RC4-40; the list holds one key
		// of each type.
		for (int msgId : new int[] {7, 8}) {
			int cipherType = manager.getCipherType(msgId);
			byte[] encrypted = manager.encrytoPayload(cipherType, payload);
			assertFalse(Arrays.equals(payload, encrypted));
			assertArrayEquals(payload, manager.decrytoPayload(cipherType, encrypted));
			// a second message with the same instances gives the same result
			assertArrayEquals(encrypted, manager.encrytoPayload(cipherType, payload));
		}
		// The 20-byte payload comes out of AES as 32 bytes, two blocks.
		assertEquals(32, manager.encrytoPayload(manager.getCipherType(7), payload).length);
	}

	@Test
	public void hmacCoversHeaderThenPayload() throws Exception {
		manager.setHMACInfoList(GsfCrypoto.HMACInfoList.newBuilder()
				.addHmacInfos(GsfCrypoto.HMACInfo.newBuilder().setHmacType(GsfCrypoto.HMACType.HMAC_SHA256)
						.setHmacKey(ByteString.copyFromUtf8("Jefe"))).build());

		// RFC 4231, test case 2, with the data split into header and payload
		byte[] hash = manager.getHashValFromHeaderAndPayload(manager.getHmacType(7),
				"what do ya ".getBytes(), "want for nothing?".getBytes());

		assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843", CryptoUtil.bytes2Hex(hash));
	}

	@Test
	public void keysMustBeSetFirst() throws Exception {
		try {
			// Without a key list, encrypting throws IllegalStateException; hashing without an HMAC
			// list throws the same.
			manager.encrytoPayload(GsfCrypoto.CipherType.CIPHER_AES_128_CBC_VALUE, new byte[1]);
			throw new AssertionError("encrypted without a key list");
		} catch (IllegalStateException expected) {
		}
		try {
			manager.getHashValFromHeaderAndPayload(GsfCrypoto.HMACType.HMAC_SHA256_VALUE, new byte[1], new byte[1]);
			throw new AssertionError("hashed without an HMAC list");
		} catch (IllegalStateException expected) {
		}
	}
}
