/*
 * Defines the program's error codes as a protocol buffer enum, pairing each constant with a fixed
 * number and with an entry in a file descriptor built when the class loads. The outer class's
 * static block builds that descriptor from serialized data and stores it through an assigner
 * callback. The enum's descriptor methods reach it through the outer getDescriptor. Numbers from
 * the wire come back through valueOf(int) or the internal value map, and descriptor values through
 * valueOf(EnumValueDescriptor); both paths rely on the constants' declaration order matching the
 * order of values in the descriptor.
 */
package net.zalvovan.gsf.error;

public final class GsfError {

	/**
	 * Holds only static members, so no instances are made.
	 */
	private GsfError() {
	}

	/**
	 * Leaves the registry unchanged.
	 */
	public static void registerAllExtensions(
			com.google.protobuf.ExtensionRegistry registry) {
	}

	/**
	 * Each constant carries two numbers: an index equal to its declaration position (0 to 21) and
	 * the wire number. Wire numbers are grouped with gaps, such as 1 then 10 and 16 then 30, so a
	 * wire number is not the ordinal.
	 */
	public enum GSFErrorCode implements com.google.protobuf.ProtocolMessageEnum {
		ERR_SUCCESS(0, 0),
		ERR_SYSTEM(1, 1),
		ERR_TIMEOUT(2, 10),
		ERR_UNKNOWN_MSG_ID(3, 11),
		ERR_MESSAGE_TOO_LARGE(4, 12),
		ERR_PROTOBUF_SERIALIZE_FAIL(5, 13),
		ERR_PROTOBUF_PARSE_FAIL(6, 14),
		ERR_INVALID_PARAM(7, 15),
		ERR_NOT_SUPPORTED(8, 16),

		ERR_DATABASE_GENERAL_FAIL(9, 30),
		ERR_DATABASE_CONNECT_FAIL(10, 31),

		ERR_HIREDIS_CONNECT_FAIL(11, 40),

		ERR_HMAC_NOT_SUPPORTED_TYPE(12, 50),
		ERR_HMAC_NOT_EXIST_HASHVAL(13, 51),
		ERR_HMAC_VERIFY_FAIL(14, 52),
		ERR_HMAC_HASH_FAIL(15, 53),
		ERR_HMAC_NOT_FOUND_HMACINFO(16, 54),
		ERR_HMAC_NOT_ENOUGH_KEYLENGTH(17, 55),

		ERR_CIPHER_NOT_FOUND_KEYINFO(18, 60),
		ERR_CIPHER_NOT_SUPORTED_TYPE(19, 61),
		ERR_CIPHER_ENCRYPT_FAIL(20, 62),
		ERR_CIPHER_DECRYPT_FAIL(21, 63);

		public final int getNumber() {
			return value;
		}

		public static GSFErrorCode valueOf(final int value) {
			// Maps a wire number back to a constant. Numbers in the gaps, such as 2 or 17, and
			// negative numbers reach the default and yield null, so callers must check the result.
			switch (value) {
				case 0:
					return ERR_SUCCESS;
				case 1:
					return ERR_SYSTEM;
				case 10:
					return ERR_TIMEOUT;
				case 11:
					return ERR_UNKNOWN_MSG_ID;
				case 12:
					return ERR_MESSAGE_TOO_LARGE;
				case 13:
					return ERR_PROTOBUF_SERIALIZE_FAIL;
				case 14:
					return ERR_PROTOBUF_PARSE_FAIL;
				case 15:
					return ERR_INVALID_PARAM;
				case 16:
					return ERR_NOT_SUPPORTED;
				case 30:
					return ERR_DATABASE_GENERAL_FAIL;
				case 31:
					return ERR_DATABASE_CONNECT_FAIL;
				case 40:
					return ERR_HIREDIS_CONNECT_FAIL;

				case 50:
					return ERR_HMAC_NOT_SUPPORTED_TYPE;
				case 51:
					return ERR_HMAC_NOT_EXIST_HASHVAL;
				case 52:
					return ERR_HMAC_VERIFY_FAIL;
				case 53:
					return ERR_HMAC_HASH_FAIL;

				case 54:
					return ERR_HMAC_NOT_FOUND_HMACINFO;
				case 55:
					return ERR_HMAC_NOT_ENOUGH_KEYLENGTH;

				case 60:
					return ERR_CIPHER_NOT_FOUND_KEYINFO;
				case 61:
					return ERR_CIPHER_NOT_SUPORTED_TYPE;
				case 62:
					return ERR_CIPHER_ENCRYPT_FAIL;
				case 63:
					return ERR_CIPHER_DECRYPT_FAIL;

				default:
					return null;
			}
		}

		public static com.google.protobuf.Internal.EnumLiteMap<GSFErrorCode> internalGetValueMap() {
			return internalValueMap;
		}

		/**
		 * Lets generic protobuf code resolve numbers by delegating to valueOf(int), so unknown
		 * numbers yield null here too.
		 */
		private static com.google.protobuf.Internal.EnumLiteMap<GSFErrorCode> internalValueMap =
				new com.google.protobuf.Internal.EnumLiteMap<GSFErrorCode>() {
					public GSFErrorCode findValueByNumber(final int number) {
						return GSFErrorCode.valueOf(number);
					}
				};
		/**
		 * Position of the matching value in the enum descriptor; getValueDescriptor uses it as a
		 * list index, so it must stay in step with declaration order.
		 */
		private final int index;
		/**
		 * Wire number returned by getNumber.
		 */
		private final int value;

		private GSFErrorCode(final int index, final int value) {
			this.index = index;
			this.value = value;
		}

		/**
		 * Each of these int constants must equal the second argument of its enum constant and the
		 * matching case in valueOf(int).
		 */
		public static final int ERR_SUCCESS_VALUE = 0;
		public static final int ERR_SYSTEM_VALUE = 1;
		public static final int ERR_TIMEOUT_VALUE = 10;
		public static final int ERR_UNKNOWN_MSG_ID_VALUE = 11;
		public static final int ERR_MESSAGE_TOO_LARGE_VALUE = 12;
		public static final int ERR_PROTOBUF_SERIALIZE_FAIL_VALUE = 13;
		public static final int ERR_PROTOBUF_PARSE_FAIL_VALUE = 14;
		public static final int ERR_INVALID_PARAM_VALUE = 15;
		public static final int ERR_NOT_SUPPORTED_VALUE = 16;
		public static final int ERR_DATABASE_GENERAL_FAIL_VALUE = 30;
		public static final int ERR_DATABASE_CONNECT_FAIL_VALUE = 31;
		public static final int ERR_HIREDIS_CONNECT_FAIL_VALUE = 40;

		public static final int ERR_HMAC_NOT_SUPPORTED_TYPE_VALUE = 50;
		public static final int ERR_HMAC_NOT_EXIST_HASHVAL_VALUE = 51;
		public static final int ERR_HMAC_VERIFY_FAIL_VALUE = 52;
		public static final int ERR_HMAC_HASH_FAIL_VALUE = 53;
		public static final int ERR_HMAC_NOT_FOUND_HMACINFO_VALUE = 54;
		public static final int ERR_HMAC_NOT_ENOUGH_KEYLENGTH_VALUE = 55;

		public static final int ERR_CIPHER_NOT_FOUND_KEYINFO_VALUE = 60;
		public static final int ERR_CIPHER_NOT_SUPORTED_TYPE_VALUE = 61;
		public static final int ERR_CIPHER_ENCRYPT_FAIL_VALUE = 62;
		public static final int ERR_CIPHER_DECRYPT_FAIL_VALUE = 63;


		public final com.google.protobuf.Descriptors.EnumValueDescriptor getValueDescriptor() {
			// For example, ERR_TIMEOUT has index 2, so this returns the third value in the
			// descriptor's list.
			return (com.google.protobuf.Descriptors.EnumValueDescriptor) getDescriptor().getValues().get(index);
		}

		public final com.google.protobuf.Descriptors.EnumDescriptor getDescriptorForType() {
			return getDescriptor();
		}

		public static final com.google.protobuf.Descriptors.EnumDescriptor getDescriptor() {
			// Takes the first enum type in the file descriptor; the first call loads GsfError,
			// whose static block fills in the descriptor.
			return (com.google.protobuf.Descriptors.EnumDescriptor) GsfError.getDescriptor().getEnumTypes().get(0);
		}

		/**
		 * Cached once because values() returns a fresh copy on every call; lookups index it by
		 * descriptor index, which equals the ordinal for every constant here.
		 */
		private static final GSFErrorCode[] VALUES = values();

		public static GSFErrorCode valueOf(
				final com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
			// Rejects values from any other enum type, since their indexes would select an
			// unrelated constant.
			if (desc.getType() != getDescriptor()) {
				throw new java.lang.IllegalArgumentException(
						"EnumValueDescriptor is not for this type.");
			}
			return VALUES[desc.getIndex()];
		}

	}


	/**
	 * Set by the assigner callback in the static block below.
	 */
	private static com.google.protobuf.Descriptors.FileDescriptor
			descriptor;

	static {
		// Serialized file descriptor of gsf_error.proto
		String[] descriptorData = {
				"\n\017gsf_error.proto\022\020marble.gsf.error*\360\004\n" +
						"\014GSFErrorCode\022\017\n" +
						"\013ERR_SUCCESS\020\000\022\016\n\n" +
						"ERR_SYSTEM\020\001\022\017\n\013" +
						"ERR_TIMEOUT\020\n\022\026\n\022ERR_UNKNOWN_MSG_ID\020\013\022\031\n" +
						"\025ERR_MESSAGE_TOO_LARGE\020\f\022\037\n" +
						"\033ERR_PROTOBUF_SERIALIZE_FAIL\020\r\022\033\n" +
						"\027ERR_PROTOBUF_PARSE_FAIL\020\016\022\025\n" +
						"\021ERR_INVALID_PARAM\020\017\022\025\n" +
						"\021ERR_NOT_SUPPORTED\020\020\022\035\n" +
						"\031ERR_DATABASE_GENERAL_FAIL\020\036\022\035\n" +
						"\031ERR_DATABASE_CONNECT_FAIL\020\037\022\034\n" +
						"\030ERR_HIREDIS_CONNECT_FAIL\020(\022\037\n" +
						"\033ERR_HMAC_NOT_SUPPORTED_TYPE\0202\022\036\n" +
						"\032ERR_HMAC_NOT_EXIST_HASHVAL\0203\022\030\n" +
						"\024ERR_HMAC_VERIFY_FAIL\0204\022\026\n" +
						"\022ERR_HMAC_HASH_FAIL\0205\022\037\n" +
						"\033ERR_HMAC_NOT_FOUND_HMACINFO\0206\022!\n" +
						"\035ERR_HMAC_NOT_ENOUGH_KEYLENGTH\0207\022 \n" +
						"\034ERR_CIPHER_NOT_FOUND_KEYINFO\020<\022" +
				" \n" +
						"\034ERR_CIPHER_NOT_SUPORTED_TYPE\020=\022\033\n" +
						"\027ERR_CIPHER_ENCRYPT_FAIL\020>\022\033\n" +
						"\027ERR_CIPHER_DECRYPT_FAIL\020?B\"\n" +
						"\026net.zalvovan.gsf.errorB\010GsfError"};
		// The builder parses the data, links it against the empty dependency array passed below,
		// and hands the result to this callback; returning null means no extension registry is
		// needed.
		com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
				new com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner() {
					public com.google.protobuf.ExtensionRegistry assignDescriptors(
							final com.google.protobuf.Descriptors.FileDescriptor root) {
						descriptor = root;
						return null;
					}
				};

		com.google.protobuf.Descriptors.FileDescriptor
				.internalBuildGeneratedFileFrom(descriptorData,
						new com.google.protobuf.Descriptors.FileDescriptor[]{

						}, assigner);
	}

	public static com.google.protobuf.Descriptors.FileDescriptor
	getDescriptor() {
		// Returns the descriptor built during class initialization.
		return descriptor;
	}

}
