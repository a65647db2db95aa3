package app.vpn

/** What the auto-start coordination decides for a request; [label] is the token its log lines print. */
enum class Verdict(val label: String) {
    START("start"), JOIN("join"), DEFER("defer"), REFUSE("refuse"), OBSERVE("observe")
}
