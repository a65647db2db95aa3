/*
 * Singleton AppState subclass with no members of its own; use INSTANCE.
 */
package app.vpn;

public final class IdleState extends AppState {

    public static final IdleState INSTANCE = new IdleState();
}
