/*
 * IllegalArgumentException whose message is the given ConfigErrorCode's name and which keeps that
 * code in state. Passing null throws NullPointerException in the constructor.
 */
package app.vpn;

public final class UnknownStateException extends IllegalArgumentException {
    public final ConfigErrorCode state;

    public UnknownStateException(ConfigErrorCode state) {
        super(state.name());
        this.state = state;
    }
}
