/*
 * Data class with two version numbers, an APK location with optional size and SHA-256, and
 * descriptive strings. Equality compares all ten fields.
 */
package app.vpn

public data class Manifest(
        val version: Int,
        val minVersion: Int,
        val changelog: String?,
        val apkUrl: String,
        val apkSize: Long?,
        val apkSha256: String?,
        val publishedAt: String?,
        val source: String,
        val raw: String,
        val route: String)
