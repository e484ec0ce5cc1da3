package net.zalvovan.mobileauth.crypto;

/**
 * RC4 stream cipher. Each call of rc4 starts again from the key's initial state, so one
 * instance both encrypts and decrypts.
 */
public class RC4 {

	private final int[] initialState = new int[256];

	public RC4(byte[] key) {
		for (int i = 0; i < 256; i++) {
			initialState[i] = i;
		}
		int j = 0;
		for (int i = 0; i < 256; i++) {
			j = (j + initialState[i] + (key[i % key.length] & 0xff)) & 0xff;
			swap(initialState, i, j);
		}
	}

	public byte[] rc4(byte[] data) {
		int[] state = initialState.clone();
		byte[] result = new byte[data.length];
		int i = 0;
		int j = 0;
		for (int n = 0; n < data.length; n++) {
			i = (i + 1) & 0xff;
			j = (j + state[i]) & 0xff;
			swap(state, i, j);
			result[n] = (byte) (data[n] ^ state[(state[i] + state[j]) & 0xff]);
		}
		return result;
	}

	private static void swap(int[] state, int i, int j) {
		int temp = state[i];
		state[i] = state[j];
		state[j] = temp;
	}
}
