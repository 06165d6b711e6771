/*
 * Holds shared integer codes for six connection states, numbered 0 through 5, and two loopback
 * address strings.
 */
package app.gateway;

public class NetConstants {
 public static final int STATE_IDLE       = 0;
 public static final int STATE_CONNECTING = 1;
 public static final int STATE_CONNECTED  = 2;
 public static final int STATE_ACTIVE     = 3;
 public static final int STATE_CLOSING    = 4;
 public static final int STATE_ERROR      = 5;

 public static final String LOCAL_HOST     =  "127.0.0.1";
 public static final String LOOPBACK_ALT   =  "127.0.0.2";
}
