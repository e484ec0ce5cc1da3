package net.zalvovan.mobileauth.error;

/**
 * 승인서버 에러 메시지
 */
public final class MobileAuthError {
    private static com.google.protobuf.Descriptors.FileDescriptor descriptor;

    private MobileAuthError() {
    }

    public static void registerAllExtensions(com.google.protobuf.ExtensionRegistry registry) {
    }

    /**
     * Protobuf enum {@code marble.authentication.error.MobileAuthResultCode}
     *
     * <pre>
     * 결과 코드
     * </pre>
     */
    public enum MobileAuthResultCode
            implements com.google.protobuf.ProtocolMessageEnum {
        /**
         * <code>SUCCESS = 0;</code>
         */
        SUCCESS(0, 0),
        /**
         * <code>ERR_SESSION = 1;</code>
         */
        ERR_SESSION(1, 1),
        /**
         * <code>ERR_PROTOCOL = 2;</code>
         */
        ERR_PROTOCOL(2, 2),
        /**
         * <code>ERR_SYSTEM = 3;</code>
         */
        ERR_SYSTEM(3, 3),
        /**
         * <code>ERR_INVALID_DATA_FORMAT = 4;</code>
         */
        ERR_INVALID_DATA_FORMAT(4, 4),
        /**
         * <code>ERR_NOT_EXIST_GAMETOKEN = 5;</code>
         */
        ERR_NOT_EXIST_GAMETOKEN(5, 5),
        /**
         * <code>ERR_NOT_LATEST_GAMETOKEN = 6;</code>
         */
        ERR_NOT_LATEST_GAMETOKEN(6, 6),
        /**
         * <code>ERR_NOT_EXIST_GAMETOKEN_CIPHER_KEY_INFO = 7;</code>
         */
        ERR_NOT_EXIST_GAMETOKEN_CIPHER_KEY_INFO(7, 7),
        ;

        /**
         * <code>SUCCESS = 0;</code>
         */
        public static final int SUCCESS_VALUE = 0;
        /**
         * <code>ERR_SESSION = 1;</code>
         */
        public static final int ERR_SESSION_VALUE = 1;
        /**
         * <code>ERR_PROTOCOL = 2;</code>
         */
        public static final int ERR_PROTOCOL_VALUE = 2;
        /**
         * <code>ERR_SYSTEM = 3;</code>
         */
        public static final int ERR_SYSTEM_VALUE = 3;
        /**
         * <code>ERR_INVALID_DATA_FORMAT = 4;</code>
         */
        public static final int ERR_INVALID_DATA_FORMAT_VALUE = 4;
        /**
         * <code>ERR_NOT_EXIST_GAMETOKEN = 5;</code>
         */
        public static final int ERR_NOT_EXIST_GAMETOKEN_VALUE = 5;
        /**
         * <code>ERR_NOT_LATEST_GAMETOKEN = 6;</code>
         */
        public static final int ERR_NOT_LATEST_GAMETOKEN_VALUE = 6;
        /**
         * <code>ERR_NOT_EXIST_GAMETOKEN_CIPHER_KEY_INFO = 7;</code>
         */
        public static final int ERR_NOT_EXIST_GAMETOKEN_CIPHER_KEY_INFO_VALUE = 7;


        public final int getNumber() {
            return value;
        }

        public static MobileAuthResultCode valueOf(int value) {
            switch (value) {
                case 0:
                    return SUCCESS;
                case 1:
                    return ERR_SESSION;
                case 2:
                    return ERR_PROTOCOL;
                case 3:
                    return ERR_SYSTEM;
                case 4:
                    return ERR_INVALID_DATA_FORMAT;
                case 5:
                    return ERR_NOT_EXIST_GAMETOKEN;
                case 6:
                    return ERR_NOT_LATEST_GAMETOKEN;
                case 7:
                    return ERR_NOT_EXIST_GAMETOKEN_CIPHER_KEY_INFO;
                default:
                    return null;
            }
        }

        public static com.google.protobuf.Internal.EnumLiteMap<MobileAuthResultCode>
        internalGetValueMap() {
            return internalValueMap;
        }

        private static com.google.protobuf.Internal.EnumLiteMap<MobileAuthResultCode> internalValueMap =
                new com.google.protobuf.Internal.EnumLiteMap<MobileAuthResultCode>() {
                    public MobileAuthResultCode findValueByNumber(int number) {
                        return MobileAuthResultCode.valueOf(number);
                    }
                };

        public final com.google.protobuf.Descriptors.EnumValueDescriptor
        getValueDescriptor() {
            return getDescriptor().getValues().get(index);
        }

        public final com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptorForType() {
            return getDescriptor();
        }

        public static final com.google.protobuf.Descriptors.EnumDescriptor
        getDescriptor() {
            return MobileAuthError.getDescriptor().getEnumTypes().get(0);
        }

        private static final MobileAuthResultCode[] VALUES = values();

        public static MobileAuthResultCode valueOf(
                com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
            if (desc.getType() != getDescriptor()) {
                throw new java.lang.IllegalArgumentException(
                        "EnumValueDescriptor is not for this type.");
            }
            return VALUES[desc.getIndex()];
        }

        private final int index;
        private final int value;

        private MobileAuthResultCode(int index, int value) {
            this.index = index;
            this.value = value;
        }

        // @@protoc_insertion_point(enum_scope:marble.authentication.error.MobileAuthResultCode)
    }

    static {
        String[] descriptorData = {
                "\n\u0016mobileauth_error.proto\u0012\u001bmarble.authentication.error*\u00db\u0001\n\u0014MobileAuthResultCode\u0012\u000b\n\u0007SUCCESS\u0010\0\u0012\u000f\n\u000bERR_SESSION\u0010\u0001\u0012\u0010\n\fERR_PROTOCOL\u0010\u0002\u0012\u000e\n\nERR_SYSTEM\u0010\u0003\u0012\u001b\n\u0017ERR_INVALID_DATA_FORMAT\u0010\u0004\u0012\u001b\n\u0017ERR_NOT_EXIST_GAMETOKEN\u0010\u0005\u0012\u001c\n\u0018ERR_NOT_LATEST_GAMETOKEN\u0010\u0006\u0012+\n'ERR_NOT_EXIST_GAMETOKEN_CIPHER_KEY_INFO\u0010\u0007B1\n\u001enet.netmarble.mobileauth.errorB\u000fMobileAuthError"
        };

        com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
                new com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner() {
                    public com.google.protobuf.ExtensionRegistry assignDescriptors(
                            com.google.protobuf.Descriptors.FileDescriptor root) {
                        descriptor = root;
                        return null;
                    }
                };

        com.google.protobuf.Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData,
                        new com.google.protobuf.Descriptors.FileDescriptor[]{
                        }, assigner);
    }

    public static com.google.protobuf.Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }
    // @@protoc_insertion_point(outer_class_scope)
}
