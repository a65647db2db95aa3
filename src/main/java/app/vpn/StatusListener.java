/*
 * Empty interface with no methods to implement.
 */
package app.vpn;

public interface StatusListener {
}
