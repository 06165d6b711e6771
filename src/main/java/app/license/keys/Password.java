/*
 * Empty abstract type that key logins, password checks and setCredentialsKey take as their key
 * argument.
 */
package app.license.keys;

public abstract class Password{
}
