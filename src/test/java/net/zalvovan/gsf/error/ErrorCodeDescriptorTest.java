/*
 * Checks that the generated protobuf enums GsfError.GSFErrorCode and
 * MobileAuthError.MobileAuthResultCode agree with their own descriptors, and that looking up each
 * constant by number or by descriptor returns that same constant.
 */
package net.zalvovan.gsf.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.protobuf.Descriptors.EnumValueDescriptor;
import com.google.protobuf.ProtocolMessageEnum;

import net.zalvovan.mobileauth.error.MobileAuthError;

import org.junit.Test;

public class ErrorCodeDescriptorTest {

    /**
     * Counts must match, then each constant's Java name and wire number must equal its
     * descriptor's; the cast to Enum works because generated protobuf enums are Java enums.
     */
    private static void assertAgree(ProtocolMessageEnum[] values, int descriptorValues) {
        assertEquals(descriptorValues, values.length);
        for (ProtocolMessageEnum value : values) {
            EnumValueDescriptor descriptor = value.getValueDescriptor();
            assertEquals(((Enum<?>) value).name(), descriptor.getName());
            assertEquals(value.getNumber(), descriptor.getNumber());
        }
    }

    @Test
    public void gsfErrorCodesAgreeWithDescriptor() {
        assertAgree(GsfError.GSFErrorCode.values(), GsfError.GSFErrorCode.getDescriptor().getValues().size());
        // Also pins the java_package option of the GsfError proto file to this package.
        assertEquals("net.zalvovan.gsf.error", GsfError.getDescriptor().getOptions().getJavaPackage());
        for (GsfError.GSFErrorCode code : GsfError.GSFErrorCode.values()) {
            // Both lookups must lead back to the constant they started from, so number and
            // descriptor each identify exactly one constant.
            assertSame(code, GsfError.GSFErrorCode.valueOf(code.getNumber()));
            assertSame(code, GsfError.GSFErrorCode.valueOf(code.getValueDescriptor()));
        }
    }

    @Test
    public void mobileAuthResultCodesAgreeWithDescriptor() {
        assertAgree(MobileAuthError.MobileAuthResultCode.values(),
                MobileAuthError.MobileAuthResultCode.getDescriptor().getValues().size());
        for (MobileAuthError.MobileAuthResultCode code : MobileAuthError.MobileAuthResultCode.values()) {
            assertSame(code, MobileAuthError.MobileAuthResultCode.valueOf(code.getNumber()));
            assertSame(code, MobileAuthError.MobileAuthResultCode.valueOf(code.getValueDescriptor()));
        }
    }
}
