/*
 * Shared raw ThreadLocal; every thread reads null until it sets its own value.
 */
package app.vpn;

public abstract class ThreadLocalHolder {
    public static final ThreadLocal LOCAL = new ThreadLocal<>();
}
