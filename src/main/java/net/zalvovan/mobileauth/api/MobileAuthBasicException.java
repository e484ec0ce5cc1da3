package net.zalvovan.mobileauth.api;

/**
 * Description of the class: This class represent exception handling basic types.
 *
 */
public class MobileAuthBasicException extends MobileAuthException {

	/**
	 * Keep this fixed so serialized instances stay readable across builds.
	 */
	private static final long serialVersionUID = -8047359521106681880L;

	public MobileAuthBasicException(String msg) {
		super(msg);
	}

	public MobileAuthBasicException(String msg, Exception e) {
		super(msg, e);
	}

}
