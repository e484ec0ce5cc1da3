package net.zalvovan.mobileauth.crypto.bundle;

/**
 * Tells which HMAC type (a GsfCrypoto.HMACType number) a message id is hashed with.
 */
public interface HMACBundle {
	int getHMACType(int msgId);
}
