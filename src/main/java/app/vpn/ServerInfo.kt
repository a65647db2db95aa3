package app.vpn

import org.json.JSONObject

/**
 * Fields a server entry may omit are nullable. allowInsecure must always be given.
 */
data class ServerInfo(
    val name: String,
    val host: String,
    val port: Int,
    val sni: String,
    val pbk: String?,
    val sid: String?,
    val transport: String,
    val type: String,
    val path: String?,
    val mode: String?,
    val extra: JSONObject?,
    val uid: String?,
    val apps: List<String>?,
    val ip: String?,
    val hyPassword: String?,
    val hyObfs: String?,
    val hyObfsPassword: String?,
    val allowInsecure: Boolean,
    val personalAuth: Boolean?,
)
