package app.vpn;

/**
 * Empty abstract base type. It declares no members or behaviour.
 */
public abstract class VpnCommand {
}
