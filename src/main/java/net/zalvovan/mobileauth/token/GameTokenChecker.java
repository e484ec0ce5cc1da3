/*
 * Creates and checks hex-encoded game tokens. A GameTokenInfo message is serialized and AES-CBC
 * encrypted with the configured key and IV. The ciphertext is then signed with an HMAC keyed by
 * the salt, and ciphertext and HMAC go into a GameToken message whose bytes are hex-encoded.
 * readGameToken reverses this, decrypting only after the HMAC matches. The parsed token and info
 * live in instance fields, so one instance holds one token at a time; call setGameTokenInfo or a
 * successful readGameToken before getGameToken.
 */
package net.zalvovan.mobileauth.token;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import net.zalvovan.gsf.crypto.GsfCrypoto;
import net.zalvovan.mobileauth.share.MobileAuthShare;
import net.zalvovan.module.crypto.BlockCipher;
import net.zalvovan.module.crypto.CryptoUtil;
import net.zalvovan.module.crypto.Hash;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class GameTokenChecker {
    private BlockCipher cryptography;
    private byte[] cryptographyKey;
    private byte[] initialVector;
    private GsfCrypoto.HMACType hashAlgorithm;
    private byte[] hashSaltBytes;
    private MobileAuthShare.GameTokenInfo gameTokenInfo;
    private MobileAuthShare.GameToken gameToken;

    public GameTokenChecker(GsfCrypoto.CipherType encryptAlgorithm, byte[] keyBytes, byte[] ivBytes,
                            GsfCrypoto.HMACType validationHashAlgorithm, byte[] saltBytes) throws Exception {
        // Only the key length is checked here, against 16, 24 or 32 bytes for AES-128, AES-192 and
        // AES-256; other cipher types pass unchecked.
        if(GsfCrypoto.CipherType.CIPHER_AES_128_CBC.equals(encryptAlgorithm)) {
            if(keyBytes.length != 16) throw new InvalidKeyException();
        } else if(GsfCrypoto.CipherType.CIPHER_AES_192_CBC.equals(encryptAlgorithm)) {
            if(keyBytes.length != 24) throw new InvalidKeyException();
        } else if(GsfCrypoto.CipherType.CIPHER_AES_256_CBC.equals(encryptAlgorithm)) {
            if(keyBytes.length != 32) throw new InvalidKeyException();
        }

        this.hashAlgorithm = validationHashAlgorithm;
        this.hashSaltBytes = saltBytes;
        this.cryptographyKey = keyBytes;
        this.initialVector = ivBytes;
        this.cryptography = BlockCipher.getInstance("AES", "CBC", "PKCS5Padding");
    }

    /**
     * Uses HMAC-SHA256 and performs no key-length check.
     */
    public GameTokenChecker(byte[] keyBytes, byte[] ivBytes, byte[] saltBytes) {
        this.hashAlgorithm = GsfCrypoto.HMACType.HMAC_SHA256;
        this.hashSaltBytes = saltBytes;
        this.cryptographyKey = keyBytes;
        this.initialVector = ivBytes;
        this.cryptography = BlockCipher.getInstance("AES", "CBC", "PKCS5Padding");
    }

    public boolean readGameToken(String gameToken) throws InvalidProtocolBufferException {
        // Clearing first means a token that fails to parse or verify never leaves the previous
        // token's results behind.
        clear();
        byte[] gameTokenBytes = CryptoUtil.hex2Bytes(gameToken);  //  바이트배열 값으로 변경 , {0, 0, 10, 127, 10, ...}

        //  GameTokenInfo
        this.gameToken = MobileAuthShare.GameToken.parseFrom(gameTokenBytes);     //  Pojo 객체로 변환

        byte[] gameTokenInfoEncBytes = this.gameToken.getGameTokenInfoEnc().toByteArray(); // 암호화게임토큰정보값을 바이트배열로 꺼냄, {56, 127, -33, 112, ...}
        // The HMAC covers the encrypted bytes, as in getGameToken. A null result from an
        // unsupported hash type, or an empty one, fails the check. MessageDigest.isEqual compares
        // without stopping at the first differing byte.
        byte[] validationValue = computeValidationHash(gameTokenInfoEncBytes);

        //  검증
        if (validationValue != null && validationValue.length > 0
                && MessageDigest.isEqual(validationValue, this.gameToken.getHmacVal().toByteArray())) {

            byte[] gameTokenInfoBytes = decrypt(gameTokenInfoEncBytes); //  gameTokenInfoEnc 복호화
            // If this parse throws, the exception propagates with gameToken still set and
            // gameTokenInfo null.
            this.gameTokenInfo = MobileAuthShare.GameTokenInfo.parseFrom(gameTokenInfoBytes);

            return true;
        }

        clear();    //  검증 실패시에는 gameToken 파싱된 결과 삭제
        return false;
    }

    public MobileAuthShare.GameTokenInfo getGameTokenInfo() {
        return gameTokenInfo;
    }

    public void setGameTokenInfo(MobileAuthShare.GameTokenInfo gameTokenInfo) {
        this.gameTokenInfo = gameTokenInfo;
    }

    /**
     * Replaces the current info with a new one carrying a random hex uuid and the current UTC
     * time; the parsed gameToken is left as it is.
     */
    public void setGameTokenInfo(String gameCode, String playerId, GsfCrypoto.CipherKeyList cipherKeyList, GsfCrypoto.HMACInfoList hmacInfoList) {
        MobileAuthShare.GameTokenInfo.Builder gameTokenInfoBuilder = MobileAuthShare.GameTokenInfo.newBuilder();
        gameTokenInfoBuilder.setGameCode(gameCode);
        gameTokenInfoBuilder.setPlayerId(playerId);
        gameTokenInfoBuilder.setCipherKeyList(cipherKeyList);
        gameTokenInfoBuilder.setHmacInfoList(hmacInfoList);

        try {
            // SHA1PRNG is tried first; if the JVM lacks it, a plain java.util.Random supplies the
            // value.
            Random rand = SecureRandom.getInstance("SHA1PRNG");
            // Long.toHexString gives unsigned lowercase hex without leading zeros, so the uuid is
            // 1 to 16 characters; -1 becomes sixteen f's.
            gameTokenInfoBuilder.setUuid(Long.toHexString(rand.nextLong()));
        } catch (NoSuchAlgorithmException e) {
            Random random = new Random();
            gameTokenInfoBuilder.setUuid(Long.toHexString(random.nextLong()));
        }

        DateTime creationTime = DateTime.now(DateTimeZone.UTC);
        // The pattern yields 17 digits: 4 for the year, 2 each for month, day, hour, minute and
        // second, and 3 for milliseconds.
        gameTokenInfoBuilder.setCreationTime(creationTime.toString("yyyyMMddHHmmssSSS"));

        this.gameTokenInfo = gameTokenInfoBuilder.build();
    }

    //  gameTokenInfo protobuffer 를 encrypt 한다
    //  encrypt 된 gameTokenInfo 를 사용해서 HMAC 값 생성
    //  생성된 HMAC 값을 encrypt 된 gameTokenInfo 와 같이 gameToken 에 넣는다
    public String getGameToken() {
        // Requires gameTokenInfo to be set, otherwise toByteArray is called on null.
        byte[] gameTokenInfoEncBytes = encrypt(this.gameTokenInfo.toByteArray());
        byte[] validationValue = computeValidationHash(gameTokenInfoEncBytes);

        MobileAuthShare.GameToken.Builder gameTokenBuilder = MobileAuthShare.GameToken.newBuilder();
        gameTokenBuilder.setGameTokenInfoEnc(ByteString.copyFrom(gameTokenInfoEncBytes));
        gameTokenBuilder.setHmacVal(ByteString.copyFrom(validationValue));

        MobileAuthShare.GameToken gameToken = gameTokenBuilder.build();
        // This hex string is the form that readGameToken takes back.
        return CryptoUtil.bytes2Hex(gameToken.toByteArray());
    }

    private byte[] encrypt(byte[] gameTokenBytes) {
        return this.cryptography.encrypt(this.cryptographyKey, this.initialVector, gameTokenBytes);
    }

    private byte[] decrypt(byte[] encryptedBytes) {
        return this.cryptography.decrypt(this.cryptographyKey, this.initialVector, encryptedBytes);
    }

    /**
     * The salt serves as the HMAC key; any type other than SHA-256 or SHA-1 leaves the result
     * null, which readGameToken treats as a failed check.
     */
    private byte[] computeValidationHash(byte[] gameTokenBytes) {
        byte[] hashedBytes = null;

        if(GsfCrypoto.HMACType.HMAC_SHA256.equals(hashAlgorithm)) {
            hashedBytes = Hash.hmacSha256(this.hashSaltBytes, gameTokenBytes);
        } else if (GsfCrypoto.HMACType.HMAC_SHA1.equals(hashAlgorithm)) {
            hashedBytes = Hash.hmacSha1(this.hashSaltBytes, gameTokenBytes);
        }

        return hashedBytes;
    }

    public void clear() {
        this.gameToken = null;
        this.gameTokenInfo = null;
    }
}
