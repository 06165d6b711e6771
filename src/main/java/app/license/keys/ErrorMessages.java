/*
 * Fixed message texts shared through a Serializable interface; FileMedia uses notImplemented as
 * the message of each AuthException it throws.
 */
package app.license.keys;

import java.io.Serializable;

public interface ErrorMessages extends Serializable{
	public final static String notImplemented = "Method not implemented yet";
	public final static String outOfRange = "Parameter out of range";
	public final static String badParameter = "Bad parameter";
	public final static String internalError = "Internal error was occured";
}
