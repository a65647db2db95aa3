/*
 * Maps a server selection onto a routing state using two JSON server lists, and builds the
 * matching log messages and transport check. resolveRoute tries these steps in order: empty input,
 * the fixed submarine profiles, a uid in the submarine list, then the app list by exact uid or by
 * trimmed host.
 */
package app.vpn

import org.json.JSONArray

object ServerRouting {
    val SUBMARINE_PROFILES = setOf("bunker", "submarine", "submarine-h3", "submarine-new")

    fun resolveRoute(appServersJson: String, submarineServersJson: String, selection: String): AppState {
        val trimmedSelection = selection.trim()
        if (trimmedSelection.isEmpty()) {
            return IdleState.INSTANCE
        }
        if (trimmedSelection.trim() in SUBMARINE_PROFILES) {
            return Pseudo(trimmedSelection)
        }
        // A malformed submarine list is ignored, and resolution falls through to the app list.
        if (trimmedSelection.isNotBlank()) {
            try {
                val arr = JSONArray(submarineServersJson)
                val list = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                if (list.any { it.optString("uid").trim() == trimmedSelection.trim() }) {
                    return Pseudo(trimmedSelection)
                }
            } catch (e: Exception) {
            }
        }
        // If the app list won't parse or is empty, the selection comes back untyped.
        val arr = try {
            JSONArray(appServersJson)
        } catch (e: Exception) {
            return UntypedSessionKey(trimmedSelection)
        }
        if (arr.length() <= 0) {
            return UntypedSessionKey(trimmedSelection)
        }
        val uids = ArrayList<String>()
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            val uid = item.optString("uid")
            // An exact uid match returns at once, even if earlier entries matched by host.
            if (uid == trimmedSelection) return Resolved(uid)
            val hostVal = item.opt("host") as? String
            if (hostVal?.trim() == trimmedSelection) {
                uids.add(uid)
            }
        }
        // Example: entries {uid a, host h} and {uid b, host h} with selection h give
        // AmbiguousMatch(h, [a, b]); selection a gives Resolved(a).
        return when (uids.size) {
            1 -> Resolved(uids[0])
            0 -> MissingUid(trimmedSelection)
            else -> AmbiguousMatch(trimmedSelection, uids.toList())
        }
    }

    /**
     * Only the first 12 characters of the config hash appear in the message.
     */
    fun ambiguousSelectionMessage(uid: String, matches: Int, configSha256: String): String =
        "MANUAL_SELECTION_AMBIGUOUS uid=$uid matches=$matches config=${configSha256.take(12)} action=ask_user"

    fun missingSelectionMessage(uid: String, configSha256: String): String =
        "MANUAL_SELECTION_MISSING uid=$uid config=${configSha256.take(12)} action=ask_user"

    /**
     * An empty selection counts as xhttp. Otherwise only a matching uid whose trimmed transport is
     * exactly xhttp does, and a parse failure means false.
     */
    fun usesXhttpTransport(appServersJson: String, selection: String): Boolean {
        val trimmed = selection.trim()
        if (trimmed.isEmpty()) {
            return true
        }
        val transport = try {
            val target = trimmed
            val servers = JSONArray(appServersJson)
            (0 until servers.length())
                .mapNotNull { servers.optJSONObject(it) }
                .firstOrNull { server -> server.optString("uid") == target }
                ?.optString("transport")
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            null
        }
        return transport == "xhttp"
    }
}
