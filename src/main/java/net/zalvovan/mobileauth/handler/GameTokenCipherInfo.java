/*
 * Plain mutable holder for one game's token cipher settings; the tests show connect filling one
 * per game code in GameTokenCipherInfoManager.
 */
package net.zalvovan.mobileauth.handler;

import net.zalvovan.mobileauth.api.domain.CipherKey;
import net.zalvovan.mobileauth.api.domain.HMac;

/**
 * One game's game token cipher settings, as sent by the server.
 */
public class GameTokenCipherInfo {

    private String gameCode;
    /**
     * Setters and getters pass the byte arrays by reference, so a caller that changes a returned
     * array changes the stored key.
     */
    private byte[] secretKey;
    private byte[] iv;
    private byte[] salt;
    private CipherKey.CipherType cipherType;
    private HMac.HMacType hmacType;

    /**
     * Only the game code is set here; key, IV, salt and both types stay null until their setters
     * run.
     */
    public GameTokenCipherInfo(String gameCode) {
        this.gameCode = gameCode;
    }

    public String getGameCode() {
        return gameCode;
    }

    public void setGameCode(String gameCode) {
        this.gameCode = gameCode;
    }

    public byte[] getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(byte[] secretKey) {
        this.secretKey = secretKey;
    }

    public byte[] getIv() {
        return iv;
    }

    public void setIv(byte[] iv) {
        this.iv = iv;
    }

    public byte[] getSalt() {
        return salt;
    }

    public void setSalt(byte[] salt) {
        this.salt = salt;
    }

    public CipherKey.CipherType getCipherType() {
        return cipherType;
    }

    public void setCipherType(CipherKey.CipherType cipherType) {
        this.cipherType = cipherType;
    }

    public HMac.HMacType getHmacType() {
        return hmacType;
    }

    public void setHmacType(HMac.HMacType hmacType) {
        this.hmacType = hmacType;
    }
}
