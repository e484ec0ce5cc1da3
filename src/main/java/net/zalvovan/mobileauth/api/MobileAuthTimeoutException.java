/*
 * Checked timeout subtype; syncVerifyGameTokenRemote throws it with no message when no answer
 * arrives in time or the connection reports a timeout.
 */
package net.zalvovan.mobileauth.api;

public class MobileAuthTimeoutException extends MobileAuthException {

  private static final long serialVersionUID = -8047359521106681880L;

  public MobileAuthTimeoutException() {
    super();
  }

  public MobileAuthTimeoutException(String message) {
    super(message);
  }

  public MobileAuthTimeoutException(String message, Exception e) {
    super(message, e);
  }
}
