/*
 * Checks GameTokenChecker round trips. A token issued by one checker carries a game code, a player
 * id and its own cipher and HMAC key lists. A separate checker built with the same AES-128-CBC
 * key, iv and HMAC-SHA256 salt must read it back field by field. The tests also check that a token
 * with one changed character, or one read with a different salt, is refused.
 */
package net.zalvovan.mobileauth.token;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.ByteString;

import net.zalvovan.gsf.crypto.GsfCrypoto;
import net.zalvovan.mobileauth.share.MobileAuthShare;

import org.junit.Test;

public class GameTokenCheckerTest {

    /**
     * These are 16 bytes each, the AES-128 key length and the AES block size that a CBC iv needs.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes();
    private static final byte[] IV = "fedcba9876543210".getBytes();
    private static final byte[] SALT = "salt-of-the-game".getBytes();

    private static GameTokenChecker checker(byte[] salt) throws Exception {
        return new GameTokenChecker(GsfCrypoto.CipherType.CIPHER_AES_128_CBC, KEY, IV,
                GsfCrypoto.HMACType.HMAC_SHA256, salt);
    }

    /**
     * The RC4 and HMAC-SHA1 keys are data carried inside the token, not the ciphers that protect
     * it. The tests compare them after decoding.
     */
    private static String issueToken(GameTokenChecker issuer) throws Exception {
        GsfCrypoto.CipherKeyList keys = GsfCrypoto.CipherKeyList.newBuilder()
                .addKeyInfos(GsfCrypoto.CipherKeyInfo.newBuilder()
                        .setCipherType(GsfCrypoto.CipherType.CIPHER_RC4_128)
                        .setSecretKey(ByteString.copyFromUtf8("player-rc4-key!!")))
                .build();
        GsfCrypoto.HMACInfoList hmacs = GsfCrypoto.HMACInfoList.newBuilder()
                .addHmacInfos(GsfCrypoto.HMACInfo.newBuilder()
                        .setHmacType(GsfCrypoto.HMACType.HMAC_SHA1)
                        .setHmacKey(ByteString.copyFromUtf8("player-hmac-key")))
                .build();
        issuer.setGameTokenInfo("GAME01", "player1", keys, hmacs);
        return issuer.getGameToken();
    }

    @Test
    public void issuedTokenReadsBack() throws Exception {
        // The reader is a separate instance from the issuer, so the token must carry everything
        // else the reader needs besides the shared key, iv and salt.
        GameTokenChecker reader = checker(SALT);

        assertTrue(reader.readGameToken(issueToken(checker(SALT))));
        MobileAuthShare.GameTokenInfo info = reader.getGameTokenInfo();
        assertEquals("GAME01", info.getGameCode());
        assertEquals("player1", info.getPlayerId());
        assertEquals(GsfCrypoto.CipherType.CIPHER_RC4_128, info.getCipherKeyList().getKeyInfos(0).getCipherType());
        assertArrayEquals("player-rc4-key!!".getBytes(), info.getCipherKeyList().getKeyInfos(0).getSecretKey().toByteArray());
        assertEquals("player-hmac-key", info.getHmacInfoList().getHmacInfos(0).getHmacKey().toStringUtf8());

        // a checker made with the key, iv and salt alone
        GameTokenChecker plain = new GameTokenChecker(KEY, IV, SALT);
        assertTrue(plain.readGameToken(issueToken(new GameTokenChecker(KEY, IV, SALT))));
        assertEquals("player1", plain.getGameTokenInfo().getPlayerId());
    }

    @Test
    public void changedOrForeignTokenIsRefused() throws Exception {
        String token = issueToken(checker(SALT));
        // the last byte belongs to the HMAC value
        char last = token.charAt(token.length() - 1);
        // The last character becomes '1' if it was '0' and '0' otherwise, so it always differs: a
        // token ending in 'f' ends in '0', and one ending in '0' ends in '1'.
        String changed = token.substring(0, token.length() - 1) + (last == '0' ? '1' : '0');
        GameTokenChecker reader = checker(SALT);

        assertFalse(reader.readGameToken(changed));
        // A refused read leaves getGameTokenInfo null on this fresh reader.
        assertNull(reader.getGameTokenInfo());
        // The untouched token is refused under a different salt, so the salt takes part in the
        // check.
        assertFalse(checker("another-salt".getBytes()).readGameToken(token));
    }
}
