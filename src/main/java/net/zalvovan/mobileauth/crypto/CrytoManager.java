/*
 * Encrypts, decrypts and computes HMACs over message bytes with keys supplied as protocol key
 * lists. setCipherKeyList and setHMACInfoList turn each key entry into a ready RC4, AES-CBC or Mac
 * object, one field per algorithm, and the payload and hash methods pick one of those fields by
 * the integer type code passed in. The matching setter must run first; the two bundles separately
 * map a message id to a type code.
 */
package net.zalvovan.mobileauth.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.zalvovan.gsf.crypto.GsfCrypoto.CipherKeyInfo;
import net.zalvovan.gsf.crypto.GsfCrypoto.CipherKeyList;
import net.zalvovan.gsf.crypto.GsfCrypoto.CipherType;
import net.zalvovan.gsf.crypto.GsfCrypoto.HMACInfo;
import net.zalvovan.gsf.crypto.GsfCrypoto.HMACInfoList;
import net.zalvovan.gsf.crypto.GsfCrypoto.HMACType;
import net.zalvovan.mobileauth.crypto.bundle.CipherBundle;
import net.zalvovan.mobileauth.crypto.bundle.HMACBundle;

public class CrytoManager {
	
	private CipherBundle cipherBundle;
	private HMACBundle hmacBundle;   
	
	private CipherKeyList cipherKeyList;
	private HMACInfoList hmacInfoList;
	
	/**
	 * Built by the setters; a type with no entry in any key list given so far leaves its field
	 * null.
	 */
	private RC4 rc4_40;
	private RC4 rc4_128;
	private Cipher en_aes_128;
	private Cipher de_aes_128;
	private Cipher en_aes_192;
	private Cipher de_aes_192;
	private Cipher en_aes_256;
	private Cipher de_aes_256;
	private Mac sha1_HMAC;
	private Mac sha256_HMAC;
	
	public CrytoManager(CipherBundle cipherBundle,HMACBundle hmacBundle) {
		this.cipherBundle = cipherBundle;
		this.hmacBundle = hmacBundle;
	}
	
	/**
	 * Picks the object for cipherType, and any code outside the five branches yields null rather
	 * than the input; the chosen field must have been built by an entry of that type. With AES,
	 * doFinal returns the cipher to its initialized state, so every call starts again from the
	 * same IV, and PKCS5 padding rounds output up to the next 16 bytes, e.g. 20 bytes in give 32
	 * out.
	 */
	public byte[] encrytoPayload(int cipherType,byte[] payload) throws IllegalBlockSizeException, BadPaddingException{
		
		if(null == cipherKeyList){
			throw new IllegalStateException("CipherKeyList is null, Set your CipherKeyList");
		}
		
		byte[] encryVal = null;
		if(CipherType.CIPHER_RC4_40_VALUE == cipherType){
			encryVal = rc4_40.rc4(payload);
		}
		else if(CipherType.CIPHER_RC4_128_VALUE == cipherType){
			encryVal = rc4_128.rc4(payload);
		}
		else if(CipherType.CIPHER_AES_128_CBC_VALUE == cipherType){
			encryVal = en_aes_128.doFinal(payload);
		}
		else if(CipherType.CIPHER_AES_192_CBC_VALUE == cipherType){
			encryVal = en_aes_192.doFinal(payload);
		}
		else if(CipherType.CIPHER_AES_256_CBC_VALUE == cipherType){
			encryVal = en_aes_256.doFinal(payload);
		}
		
		return encryVal;
	}
	
	/**
	 * RC4 runs the same rc4 call in both directions, while AES uses the separate decrypt-mode
	 * ciphers; a ciphertext whose length is not a multiple of 16 throws IllegalBlockSizeException,
	 * and wrong padding throws BadPaddingException.
	 */
	public byte[] decrytoPayload(int cipherType,byte[] payload) throws IllegalBlockSizeException, BadPaddingException{
		if(null == cipherKeyList){
			throw new IllegalStateException("CipherKeyList is null, Set your CipherKeyList");
		}
		
		byte[] decryVal = null;
		if(CipherType.CIPHER_RC4_40_VALUE == cipherType){
			decryVal = rc4_40.rc4(payload);
		}
		else if(CipherType.CIPHER_RC4_128_VALUE == cipherType){
			decryVal = rc4_128.rc4(payload);
		}
		else if(CipherType.CIPHER_AES_128_CBC_VALUE == cipherType){
			decryVal = de_aes_128.doFinal(payload);
		}
		else if(CipherType.CIPHER_AES_192_CBC_VALUE == cipherType){
			decryVal = de_aes_192.doFinal(payload);
		}
		else if(CipherType.CIPHER_AES_256_CBC_VALUE == cipherType){
			decryVal = de_aes_256.doFinal(payload);
		}
		
		return decryVal;
	}
	
	/**
	 * Hashes header followed by payload as one buffer, e.g. a 3-byte header and 5-byte payload
	 * give 8 bytes with the payload at offset 3. Mac.doFinal resets the Mac, so calls carry no
	 * state over; SHA1 gives 20 bytes, SHA256 32, any other code null.
	 */
	public byte[] getHashValFromHeaderAndPayload(int hmacType,byte[] headerSerialized, byte[] payloadSerialized ) {
		if(null == hmacInfoList){
			throw new IllegalStateException("HMACInfoList is null, Set your HMACInfoList");
		}
		
		byte[] hashVal = null;
		byte[] hashTarget = new byte[headerSerialized.length + payloadSerialized.length];
		System.arraycopy(headerSerialized, 0, hashTarget, 0, headerSerialized.length);
		System.arraycopy(payloadSerialized, 0, hashTarget, headerSerialized.length, payloadSerialized.length);
		
		
		if(HMACType.HMAC_SHA1_VALUE == hmacType){
			hashVal = sha1_HMAC.doFinal(hashTarget);
		}
		else if(HMACType.HMAC_SHA256_VALUE == hmacType){
			hashVal = sha256_HMAC.doFinal(hashTarget);
		}
		
		return hashVal;
	}

	public int getCipherType(int msgId){
		return cipherBundle.getCipherType(msgId);
	}
	
	public int getHmacType(int msgId){
		return hmacBundle.getHMACType(msgId);
	}
	
	public CipherKeyList getCipherKeyList() {
		return cipherKeyList;
	}
	
	public HMACInfoList getHMACInfoList() {
		return hmacInfoList;
	}
	
	public void setCipherKeyList(CipherKeyList cipherKeyList) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException{
		// Stored before the loop, so the null check in encrypt and decrypt passes even if building
		// a later entry throws. A later entry of one type replaces an earlier one, and types
		// absent here keep objects from an earlier call.
		this.cipherKeyList = cipherKeyList;
		
		for(CipherKeyInfo cipherKeyInfo : cipherKeyList.getKeyInfosList()){
			int cipherType = cipherKeyInfo.getCipherType().getNumber();
			byte[] key = cipherKeyInfo.getSecretKey().toByteArray();
			if(CipherType.CIPHER_RC4_40_VALUE == cipherType){
				rc4_40 = new RC4(key);
			}
			else if(CipherType.CIPHER_RC4_128_VALUE == cipherType){
				rc4_128 = new RC4(key);
			}
			else if(CipherType.CIPHER_AES_128_CBC_VALUE == cipherType){
				byte[] aesInitVec = cipherKeyInfo.getAesInitVec().toByteArray();
				// SecretKeySpec accepts any length, but init throws InvalidKeyException unless the
				// key is 16, 24 or 32 bytes, and InvalidAlgorithmParameterException unless the IV
				// is 16 bytes; the key length, not the branch, decides the AES variant used.
				SecretKey secretKey = new SecretKeySpec(key, "AES");
				en_aes_128 = Cipher.getInstance("AES/CBC/PKCS5Padding");
				en_aes_128.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(aesInitVec));
				
				de_aes_128 = Cipher.getInstance("AES/CBC/PKCS5Padding");
				de_aes_128.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(aesInitVec));
			}
			else if(CipherType.CIPHER_AES_192_CBC_VALUE == cipherType){
				byte[] aesInitVec = cipherKeyInfo.getAesInitVec().toByteArray();
				SecretKey secretKey = new SecretKeySpec(key, "AES");
				en_aes_192 = Cipher.getInstance("AES/CBC/PKCS5Padding");
				en_aes_192.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(aesInitVec));
				
				de_aes_192 = Cipher.getInstance("AES/CBC/PKCS5Padding");
				de_aes_192.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(aesInitVec));
			}
			else if(CipherType.CIPHER_AES_256_CBC_VALUE == cipherType){
				byte[] aesInitVec = cipherKeyInfo.getAesInitVec().toByteArray();
				SecretKey secretKey = new SecretKeySpec(key, "AES");
				en_aes_256 = Cipher.getInstance("AES/CBC/PKCS5Padding");
				en_aes_256.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(aesInitVec));
				
				de_aes_256 = Cipher.getInstance("AES/CBC/PKCS5Padding");
				de_aes_256.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(aesInitVec));
			}
		}
	}
	
	public void setHMACInfoList(HMACInfoList hmacInfoList) throws NoSuchAlgorithmException, InvalidKeyException{
		// Same pattern as setCipherKeyList: the list is stored first, one Mac is built per type,
		// later entries replace earlier ones, and other types are ignored.
		this.hmacInfoList = hmacInfoList;
		
		for(HMACInfo hmacInfo : hmacInfoList.getHmacInfosList()){
			int hmacType = hmacInfo.getHmacType().getNumber();
			byte[] hmacKey = hmacInfo.getHmacKey().toByteArray();
			if(HMACType.HMAC_SHA1_VALUE == hmacType){
				SecretKeySpec secret_key = new SecretKeySpec(hmacKey, "HmacSHA1");
				sha1_HMAC = Mac.getInstance("HmacSHA1");
				sha1_HMAC.init(secret_key);
			}
			else if(HMACType.HMAC_SHA256_VALUE == hmacType){
				SecretKeySpec secret_key = new SecretKeySpec(hmacKey, "HmacSHA256");
				sha256_HMAC = Mac.getInstance("HmacSHA256");
				sha256_HMAC.init(secret_key);
			}
		}
	}
	
	
}
