/*
 * IllegalArgumentException whose message is the given ConfigErrorCode's name and which keeps that
 * code. Passing null throws NullPointerException in the constructor.
 */
package app.vpn;

public final class UnknownModeException extends IllegalArgumentException {
    public final ConfigErrorCode mode;

    public UnknownModeException(ConfigErrorCode mode) {
        super(mode.name());
        this.mode = mode;
    }
}
