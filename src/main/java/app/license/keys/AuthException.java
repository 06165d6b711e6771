package app.license.keys;

/**
 * This class is derived from Exception class and implements ErrorMessages.
 */
public final class AuthException extends Exception implements ErrorMessages {

  /**
   * Passes err on as the detail message.
   */
  public AuthException(String err) {
    super(err);
  }
  
  /**
   * Creates an exception with no detail message.
   */
  public AuthException() {
  }
}
