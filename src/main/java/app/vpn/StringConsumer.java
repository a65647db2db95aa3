/*
 * Single-method callback that receives one String and returns nothing.
 */
package app.vpn;

public interface StringConsumer {
    void accept(String str);
}
