package app.vpn

import java.net.InetAddress

/** Checks that a text is a literal IP address, IPv4 or IPv6, without a DNS lookup. */
object IpLiteral {
    fun isValid(ip: String): Boolean {
        if (SubmarineParser.IP_REGEX.matches(ip)) return true
        // With a colon and only these characters getByName parses an IPv6 literal and never resolves.
        if (!ip.contains(':') || !ip.all { it.isDigit() || it in "abcdefABCDEF:." }) return false
        return runCatching { InetAddress.getByName(ip) }.isSuccess
    }
}
