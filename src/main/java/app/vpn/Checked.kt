package app.vpn

/**
 * Проверенное значение и признак того, что оно актуально.
 */
data class Checked(val current: Boolean, val value: Any?)
