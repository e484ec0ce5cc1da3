package net.zalvovan.mobileauth.api.event;

import net.zalvovan.mobileauth.api.domain.VerifyGameTokenRequest;
import net.zalvovan.mobileauth.api.domain.VerifyGameTokenResponse;

/**
 * <p>Callback for the result of a game token verification request.</p>
 * 
 *
 */
public interface VerifyTokenResponseCallback extends MobileAuthCallback{
	
	/**
     * <p>Process VerifyGameTokenResponse data, the result of game token verification.</p>
     * 
     * @param request Data including game code and player id used in a request
     * @param response A result of game token verification
     */
	void onResponse(VerifyGameTokenRequest request, VerifyGameTokenResponse response);
	
	/**
     *
     * <p>Called when the verification request times out.</p>
     * 
     * @param request Data including game code and player id used in a request
     */
	void onTimeout(VerifyGameTokenRequest request);
	
}
