/*
 * Pairs an HMAC type having a fixed integer code with its key bytes; the constructor replaces the
 * HMAC_NONE default even with null, and the key array is shared, not copied.
 */
package net.zalvovan.mobileauth.api.domain;

public class HMac {

	public enum HMacType {
    	HMAC_NONE(0),
    	HMAC_SHA1(1),
    	HMAC_SHA256(2);
    	
    	private int value;
    	
    	private HMacType(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
    };
    
    HMacType hmacType = HMacType.HMAC_NONE;
    byte[] hmacKey = null;
    
	public HMac(HMacType hmacType, byte[] hmacKey) {
		this.hmacType = hmacType;
		this.hmacKey = hmacKey;
	}
	
	public HMacType getHmacType() {
		return hmacType;
	}
	
	public byte[] getHmacKey() {
		return hmacKey;
	}
    
    
}
