/*
 * Checked base exception for the mobile auth API, with empty, message and message-plus-cause
 * constructors.
 */
package net.zalvovan.mobileauth.api;

public class MobileAuthException extends Exception {
  private static final long serialVersionUID = -8047359521106681880L;

  public MobileAuthException() {
    super();
  }

  public MobileAuthException(String message) {
    super(message);
  }

  public MobileAuthException(String message, Exception e) {
    super(message, e);
  }
}
