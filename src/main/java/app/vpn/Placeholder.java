/*
 * Declares no members and, being abstract, cannot be instantiated.
 */
package app.vpn;

public abstract class Placeholder {

}
