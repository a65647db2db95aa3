/*
 * Body that TeardownGate.runTeardown runs inline or hands to its worker thread.
 */
package app.vpn;

public interface TeardownTask {
    void run();
}
