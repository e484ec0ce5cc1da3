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
import net.zalvovan.gsf.crypto.GsfCrypoto.HMACInfo;
import net.zalvovan.gsf.crypto.GsfCrypoto.HMACInfoList;
import net.zalvovan.mobileauth.crypto.bundle.CipherBundle;
import net.zalvovan.mobileauth.crypto.bundle.HMACBundle;

public class CrytoManager {
	
	private CipherBundle cipherBundle;
	private HMACBundle hmacBundle;   
	
	private CipherKeyList cipherKeyList;
	private HMACInfoList hmacInfoList;
	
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
	
	public byte[] encrytoPayload(int cipherType,byte[] payload) throws IllegalBlockSizeException, BadPaddingException{
		
		if(null == cipherKeyList){
			throw new IllegalStateException("CipherKeyList is null, Set your CipherKeyList");
		}
		
		byte[] encryVal = null;
		if(1 == cipherType){
			encryVal = rc4_40.rc4(payload);
		}
		else if(2 == cipherType){
			encryVal = rc4_128.rc4(payload);
		}
		else if(3 == cipherType){
			encryVal = en_aes_128.doFinal(payload);
		}
		else if(4 == cipherType){
			encryVal = en_aes_192.doFinal(payload);
		}
		else if(5 == cipherType){
			encryVal = en_aes_256.doFinal(payload);
		}
		
		return encryVal;
	}
	
	public byte[] decrytoPayload(int cipherType,byte[] payload) throws IllegalBlockSizeException, BadPaddingException{
		if(null == cipherKeyList){
			throw new IllegalStateException("CipherKeyList is null, Set your CipherKeyList");
		}
		
		byte[] decryVal = null;
		if(1 == cipherType){
			decryVal = rc4_40.rc4(payload);
		}
		else if(2 == cipherType){
			decryVal = rc4_128.rc4(payload);
		}
		else if(3 == cipherType){
			decryVal = de_aes_128.doFinal(payload);
		}
		else if(4 == cipherType){
			decryVal = de_aes_192.doFinal(payload);
		}
		else if(5 == cipherType){
			decryVal = de_aes_256.doFinal(payload);
		}
		
		return decryVal;
	}
	
	public byte[] getHashValFromHeaderAndPayload(int hmacType,byte[] headerSerialized, byte[] payloadSerialized ) {
		if(null == hmacInfoList){
			throw new IllegalStateException("HMACInfoList is null, Set your HMACInfoList");
		}
		
		byte[] hashVal = null;
		byte[] hashTarget = new byte[headerSerialized.length + payloadSerialized.length];
		System.arraycopy(headerSerialized, 0, hashTarget, 0, headerSerialized.length);
		System.arraycopy(payloadSerialized, 0, hashTarget, headerSerialized.length, payloadSerialized.length);
		
		
		if(1 == hmacType){
			hashVal = sha1_HMAC.doFinal(hashTarget);
		}
		else if(2 == hmacType){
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
		this.cipherKeyList = cipherKeyList;
		
		for(CipherKeyInfo cipherKeyInfo : cipherKeyList.getKeyInfosList()){
			int cipherType = cipherKeyInfo.getCipherType().getNumber();
			byte[] key = cipherKeyInfo.getSecretKey().toByteArray();
			if(1 == cipherType){
				rc4_40 = new RC4(key);
			}
			else if(2 == cipherType){
				rc4_128 = new RC4(key);
			}
			else if(3 == cipherType){
				byte[] aesInitVec = cipherKeyInfo.getAesInitVec().toByteArray();
				SecretKey secretKey = new SecretKeySpec(key, "AES");
				en_aes_128 = Cipher.getInstance("AES/CBC/PKCS5Padding");
				en_aes_128.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(aesInitVec));
				
				de_aes_128 = Cipher.getInstance("AES/CBC/PKCS5Padding");
				de_aes_128.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(aesInitVec));
			}
			else if(4 == cipherType){
				byte[] aesInitVec = cipherKeyInfo.getAesInitVec().toByteArray();
				SecretKey secretKey = new SecretKeySpec(key, "AES");
				en_aes_192 = Cipher.getInstance("AES/CBC/PKCS5Padding");
				en_aes_192.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(aesInitVec));
				
				de_aes_192 = Cipher.getInstance("AES/CBC/PKCS5Padding");
				de_aes_192.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(aesInitVec));
			}
			else if(5 == cipherType){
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
		this.hmacInfoList = hmacInfoList;
		
		for(HMACInfo hmacInfo : hmacInfoList.getHmacInfosList()){
			int hmacType = hmacInfo.getHmacType().getNumber();
			byte[] hmacKey = hmacInfo.getHmacKey().toByteArray();
			if(1 == hmacType){
				SecretKeySpec secret_key = new SecretKeySpec(hmacKey, "HmacSHA1");
				sha1_HMAC = Mac.getInstance("HmacSHA1");
				sha1_HMAC.init(secret_key);
			}
			else if(2 == hmacType){
				SecretKeySpec secret_key = new SecretKeySpec(hmacKey, "HmacSHA256");
				sha256_HMAC = Mac.getInstance("HmacSHA256");
				sha256_HMAC.init(secret_key);
			}
		}
	}
	
	
}
