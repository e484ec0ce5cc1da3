/*
 * Turns protobuf messages from the shared auth schema into domain objects: a game token with its
 * cipher-key and HMAC maps, or one game's cipher settings. Cipher and HMAC types cross between the
 * two models by constant name, so each protobuf type needs a same-named constant in the domain
 * enums. Both methods are package-private and keep no state beyond the shared logger.
 */
package net.zalvovan.mobileauth.handler;

import java.util.HashMap;
import java.util.Map;

import net.zalvovan.gsf.crypto.GsfCrypoto;
import net.zalvovan.mobileauth.api.domain.CipherKey;
import net.zalvovan.mobileauth.api.domain.GameToken;
import net.zalvovan.mobileauth.api.domain.HMac;
import net.zalvovan.mobileauth.share.MobileAuthShare;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConvertUtil {

    private static Logger logger = LoggerFactory.getLogger(ConvertUtil.class);

    /**
     * Copies the token's scalar fields, then adds one map entry per key or HMAC entry; if a list
     * holds two entries of the same type, the later one replaces the earlier in the map.
     */
    static GameToken convert(MobileAuthShare.GameTokenInfo gameToken) {
        GameToken result = new GameToken();

        result.setCreationTime(gameToken.getCreationTime());
        result.setUuid(gameToken.getUuid());
        result.setPlayerId(gameToken.getPlayerId());
        result.setGameCode(gameToken.getGameCode());

        Map<CipherKey.CipherType, CipherKey> cipherKeyMap = new HashMap<>();
        for (GsfCrypoto.CipherKeyInfo cipherKeyInfo : gameToken.getCipherKeyList().getKeyInfosList()) {
            // valueOf on the name throws IllegalArgumentException when the domain enum has no
            // constant of that name, which aborts the whole conversion.
            CipherKey cipherKey = new CipherKey(CipherKey.CipherType.valueOf(cipherKeyInfo.getCipherType().name()), cipherKeyInfo.getSecretKey().toByteArray(), cipherKeyInfo.getAesInitVec().toByteArray());
            cipherKeyMap.put(cipherKey.getCipherType(), cipherKey);
        }

        Map<HMac.HMacType, HMac> hmacMap = new HashMap<>();
        for (GsfCrypoto.HMACInfo hmacInfo : gameToken.getHmacInfoList().getHmacInfosList()) {
            HMac hmac = new HMac(HMac.HMacType.valueOf(hmacInfo.getHmacType().name()), hmacInfo.getHmacKey().toByteArray());
            hmacMap.put(hmac.getHmacType(), hmac);
        }

        result.setCipherKeyMap(cipherKeyMap);
        result.setHmacMap(hmacMap);

        return result;
    }

    /**
     * Builds cipher settings from a single cipher-key entry and a single HMAC entry, storing the
     * HMAC key as the salt.
     */
    static GameTokenCipherInfo convert(MobileAuthShare.GameTokenCipherKeyInfo gameTokenCipherKeyInfo) {
        GameTokenCipherInfo cipherInfo = new GameTokenCipherInfo(gameTokenCipherKeyInfo.getGameCode());

        GsfCrypoto.CipherKeyInfo cipherKeyInfo = gameTokenCipherKeyInfo.getCipherKeyInfo();
        GsfCrypoto.HMACInfo hmacInfo = gameTokenCipherKeyInfo.getHmacInfo();

        cipherInfo.setGameCode(gameTokenCipherKeyInfo.getGameCode());

        logger.debug("gameCode : {}", gameTokenCipherKeyInfo.getGameCode());

        cipherInfo.setSecretKey(cipherKeyInfo.getSecretKey().toByteArray());

        // Only the sizes of the key material are logged, not the bytes themselves.
        logger.debug("secretKey length : {}", cipherKeyInfo.getSecretKey().size());

        cipherInfo.setIv(cipherKeyInfo.getAesInitVec().toByteArray());

        logger.debug("iv length : {}", cipherKeyInfo.getAesInitVec().size());

        cipherInfo.setSalt(hmacInfo.getHmacKey().toByteArray());

        logger.debug("salt length : {}", hmacInfo.getHmacKey().size());

        // Uses the same name-based mapping as the token conversion, so an unknown type name throws
        // IllegalArgumentException here as well.
        cipherInfo.setCipherType(CipherKey.CipherType.valueOf(cipherKeyInfo.getCipherType().name()));

        logger.debug("cipherType: {}", cipherKeyInfo.getCipherType().name());

        cipherInfo.setHmacType(HMac.HMacType.valueOf(hmacInfo.getHmacType().name()));

        logger.debug("hmacType: {}", hmacInfo.getHmacType().name());

        return cipherInfo;
    }

}
