/*
 * Holds the policy settings for a password or PIN: minimum length, expiration, maximum attempts,
 * change requirement and minimum change period. The constructor and setters store values as given,
 * and the other getters report fixed results: 0 for failed attempts, history length and every
 * limit, and null for the change date.
 */
package app.license.keys;

import java.util.Date;

public class SecretKey {


  public static final int TYPE_PASSWORD = 1;

  public static final int TYPE_PIN = 2;

  protected int           minLength;

  protected int           reservedValue;

  protected int           minChangePeriod;

  protected int           expiration;

  protected int           maxAttempts;

  protected boolean       changeRequired;

  /**
   * Values are stored without range checks; note that the argument order (expiration second,
   * minChangePeriod last) differs from the field order.
   */
  public SecretKey(int minLength, int expiration, boolean changeRequired,
      int maxAttempts, int minChangePeriod) {
    this.minLength = minLength;

    this.expiration = expiration;

    this.changeRequired = changeRequired;

    this.maxAttempts = maxAttempts;

    this.minChangePeriod = minChangePeriod;
  }


  public int getFailedAttempts() {
    return 0;
  }


  public int getMinLength() {
    return minLength;
  }


  /**
   * Every branch returns 0, so the result is the same for any field name or type, including
   * unknown ones. When the type is TYPE_PASSWORD or TYPE_PIN, field must not be null, because
   * compareTo is called on it.
   */
  public int getLimit(String field, int password) {
    switch (password) {

      case TYPE_PASSWORD:
        if (field.compareTo("minLength") == 0) {
          return 0;
        } else if (field.compareTo("expiration") == 0) {
          return 0;
        } else if (field.compareTo("maxAttempts") == 0) {
          return 0;
        } else if (field.compareTo("minChangePeriod") == 0) {
          return 0;
        }

        break;

      case TYPE_PIN:
        if (field.compareTo("minLength") == 0) {
          return 0;
        } else if (field.compareTo("expiration") == 0) {
          return 0;
        } else if (field.compareTo("maxAttempts") == 0) {
          return 0;
        } else if (field.compareTo("minChangePeriod") == 0) {
          return 0;
        }

        break;
    }

    return 0;
  }


  public int getExpiration() {
    return expiration;
  }


  public int getMaxAttempts() {
    return maxAttempts;
  }


  public boolean isChangeRequired() {
    return changeRequired;
  }

  /**
   * Accepts any value, including zero or negative ones, and always returns true.
   */
  public boolean setMinLength(int value) {
    minLength = value;

    return true;
  }

 
  public boolean setExpiration(int value) {
    expiration = value;

    return true;
  }
  
  public boolean setMaxAttempts(int value) {
    maxAttempts = value;

    return true;
  }
  
  public boolean setChangeRequired(boolean value) {
    changeRequired = value;

    return true;
  }
  

  public int getMinChangePeriod() {
    return minChangePeriod;
  }

  public int getHistoryLength() {
    return 0;
  }
 
  public boolean setMinChangePeriod(int value) {
    minChangePeriod = value;

    return true;
  }


  
  /**
   * Always returns null, so callers must handle a missing change date.
   */
  public Date getChangeDate() {
    return null;
  }

}
