package app.vpn

/** The phase of a VPN session's lifecycle (SessionStateMachine). */
enum class LifecyclePhase {
    Idle,
    Preparing,
    TunReady,
    UpstreamReady,
    Rebuilding,
    Stopping,
    Failed,
}
