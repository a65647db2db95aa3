package app.vpn

/** NotificationPermissionRequest's decision: don't ask again (asked before), ask now, or already granted. */
enum class PermissionSkip { SKIP, ASK, ALREADY }
