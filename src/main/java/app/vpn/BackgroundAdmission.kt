package app.vpn

/** Whether a background install may commit, and the UPDATE_INSTALL_MODE line logged after the commit. */
data class BackgroundAdmission(val admit: Boolean, val marker: String)
