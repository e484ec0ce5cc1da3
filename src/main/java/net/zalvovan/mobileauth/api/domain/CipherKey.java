/*
 * Holds one cipher setting: a type with a fixed integer code, the secret key bytes and an AES
 * initialization vector, stored and returned as the same array references without copying.
 */
package net.zalvovan.mobileauth.api.domain;

public class CipherKey {
	
	public enum CipherType {
    	CIPHER_PLAIN(0),
    	CIPHER_RC4_40(1),
    	CIPHER_RC4_128(2),
    	CIPHER_AES_128_CBC(3),
    	CIPHER_AES_192_CBC(4),
    	CIPHER_AES_256_CBC(5);
    	
    	private int value;
    	
    	private CipherType(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
    };
    
    CipherType cipherType = CipherType.CIPHER_PLAIN;
    byte[] secretKey = null;
    byte[] aesInitVec = null;
    
    /**
     * Either array may be null; nothing here checks their lengths.
     */
    public CipherKey(CipherType cipherType, byte[] secretKey, byte[] aesInitVec){
		this.cipherType = cipherType;
		this.secretKey = secretKey;
		this.aesInitVec = aesInitVec;
	}
	
	public CipherType getCipherType() {
		return cipherType;
	}
	public byte[] getSecretKey() {
		return secretKey;
	}
	public byte[] getAesInitVec() {
		return aesInitVec;
	}
}
