/*
 * Holds a credential value with its source, and formats a log line reporting only whether it is
 * present.
 */
package app.vpn

internal data class Credential(val value: String, val source: CredentialSource) {
    internal fun describe(): String =
        "HY_AUTH source=${source.name.lowercase()} present=${if (value.isNotEmpty()) 1 else 0}" +
            if (source == CredentialSource.LEGACY_UUID) " compat=legacy_personal_auth_absent" else ""
}
