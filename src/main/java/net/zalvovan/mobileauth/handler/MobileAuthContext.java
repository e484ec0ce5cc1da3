/*
 * Pairs one mobile auth request with the callback to be run for it, so both travel together in a
 * single mutable holder; both fields stay null until their setters are called.
 */
package net.zalvovan.mobileauth.handler;

import net.zalvovan.mobileauth.api.domain.MobileAuthRequest;
import net.zalvovan.mobileauth.api.event.MobileAuthCallback;

public class MobileAuthContext {
    private MobileAuthRequest mobileAuthRequest;
    private MobileAuthCallback mobileAuthCallback;

    public MobileAuthRequest getMobileAuthRequest() {
        return mobileAuthRequest;
    }

    public void setMobileAuthRequest(MobileAuthRequest mobileAuthRequest) {
        this.mobileAuthRequest = mobileAuthRequest;
    }

    public MobileAuthCallback getMobileAuthCallback() {
        return mobileAuthCallback;
    }

    public void setMobileAuthCallback(MobileAuthCallback mobileAuthCallback) {
        this.mobileAuthCallback = mobileAuthCallback;
    }
}
