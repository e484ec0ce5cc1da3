/*
 * Callback contract that receives the server's auth response message once it arrives.
 */
package net.zalvovan.mobileauth.event;

import net.zalvovan.mobileauth.api.event.MobileAuthCallback;
import net.zalvovan.mobileauth.protocol.MobileAuthProtocol;

public interface ServerAuthResponseCallback extends MobileAuthCallback {
    void onResponse(MobileAuthProtocol.ServerAuthRes serverAuthRes);
}
