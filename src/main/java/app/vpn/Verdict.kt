package app.vpn

/**
 * What the auto-start coordination decides for a request, and what the health probe's classifier makes of a
 * probe (SKIP to SERVER_SUSPECT); [label] is the token its log lines print.
 */
enum class Verdict(val label: String) {
    START("start"), JOIN("join"), DEFER("defer"), REFUSE("refuse"), OBSERVE("observe"),
    SKIP("skip"), HEALTHY("healthy"), LOCAL_PLANE_DOWN("local_plane_down"), SERVER_SUSPECT("server_suspect")
}
