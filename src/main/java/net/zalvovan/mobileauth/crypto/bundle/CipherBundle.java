package net.zalvovan.mobileauth.crypto.bundle;

/**
 * Tells which cipher type (a GsfCrypoto.CipherType number) a message id is encrypted with.
 */
public interface CipherBundle {
	int getCipherType(int msgId);
}
