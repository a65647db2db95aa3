/*
 * Data class pairing a success flag with a message. Equality and copy cover both fields.
 */
package app.vpn

data class SavedUploadResult(val success: Boolean, val message: String)
