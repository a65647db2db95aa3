package app.vpn

/** Something that follows the app's state; ProtocolUtils holds the current one in observer. */
interface StateObserver
