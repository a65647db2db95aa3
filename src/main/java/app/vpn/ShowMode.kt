package app.vpn

/** How a screen shows a notice; FlagResetter switches it to DIALOG. */
enum class ShowMode { DIALOG }
