/*
 * Records a quarantined config item's optional uid, section and error code.
 */
package app.vpn

data class QuarantinedConfigItem(val uid: String?, val section: String, val code: ConfigErrorCode)
