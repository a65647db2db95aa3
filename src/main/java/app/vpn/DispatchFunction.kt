/*
 * Packs many small lambdas into one class. They cover file-name labels, hex formatting of bytes,
 * response checks, log-line filters, logging, notification preference writes and Compose icon
 * drawing. Several indices duplicate each other's behaviour (12/17/18/19, 13/14, 15/16), so
 * callers can hold distinct instances with the same effect.
 */
package app.vpn

import app.theme.Palette
import app.ui3.PickApp
import java.io.File
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * A single Function1 whose behaviour is chosen by caseIndex. p1 must have the type cast for that
 * case or a ClassCastException is thrown. Any other index (0..10 too, whose cases wait in
 * offbuild) stores the show_notifications setting.
 */
class DispatchFunction(val caseIndex: Int) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        return when (caseIndex) {
            // Only the last path segment is kept, so a path "/a/b/c.log" with reason "x" yields
            // "c.log:x".
            11 -> {
                val finding = p1 as Finding
                "${File(finding.path).name}:${finding.reason}"
            }
            // The result is always two lowercase hex digits. A negative Byte formats as its
            // unsigned value, so -1 gives "ff".
            12 -> "%02x".format(p1 as Byte)
            // Only an exact 200 counts. A 204 returns false here, unlike case 27.
            13 -> (p1 as ProtectedApiResponse).code == 200
            14 -> (p1 as ProtectedApiResponse).code == 200
            // A marker can appear anywhere in the line, not only at its start. "VPNR_ENV_BRIDGE "
            // with its trailing space does not match "VPNR_ENV_BRIDGE_REQUEST ", so both entries
            // are needed.
            15 -> (p1 as String).let { line -> !line.isBlank() && listOf("DLRESUME ", "HEALTH_RESULT ", "VPNR_ENV_BRIDGE ", "VPNR_ENV_BRIDGE_REQUEST ").any { line.contains(it) } }
            16 -> (p1 as String).let { line -> !line.isBlank() && listOf("DLRESUME ", "HEALTH_RESULT ", "VPNR_ENV_BRIDGE ", "VPNR_ENV_BRIDGE_REQUEST ").any { line.contains(it) } }
            17 -> "%02x".format(p1 as Byte)
            18 -> "%02x".format(p1 as Byte)
            19 -> "%02x".format(p1 as Byte)
            20 -> { val m = p1 as String; DebugLogger.logInfo(m) }
            // The "prompted" flag is stored whether the user granted or denied the permission, and
            // the answer itself is only logged.
            21 -> { val granted = p1 as Boolean; AppSettings.prefs.edit().putBoolean("notif_permission_prompted", true).apply(); DebugLogger.logInfo(ProtocolUtils.notificationPermissionUiLine(if (granted) "granted" else "denied", "neon_home", true)); Unit }
            22 -> { val drawScope = p1 as DrawScope; app.ui3.AlertScreens.drawEnvelopeIcon(drawScope, Palette.iconTint, drawScope.size.minDimension); Unit }
            // Draws a downward chevron from (20%, 38%) to the lower middle point (50%, 66%) and
            // back up to (80%, 38%), since Compose y grows downward. The stroke is 14% of the
            // shorter side, so a 100x50 area gets a 7-pixel round-capped line.
            23 -> { val brush = p1 as DrawScope; val path = Path(); path.moveTo(brush.size.width * 0.20f, brush.size.height * 0.38f); path.lineTo(brush.size.width * 0.50f, brush.size.height * 0.66f); path.lineTo(brush.size.width * 0.80f, brush.size.height * 0.38f); brush.drawPath(path = path, color = Palette.iconTint, style = Stroke(width = brush.size.minDimension * 0.14f, cap = StrokeCap.Round)); Unit }
            // Draws a check mark whose short arm ends low at (42%, 76%) and whose long arm rises
            // to (84%, 24%). The stroke is 18% of the shorter side, so 40x40 gives 7.2.
            24 -> { val brush = p1 as DrawScope; val path = Path(); path.moveTo(brush.size.width * 0.18f, brush.size.height * 0.52f); path.lineTo(brush.size.width * 0.42f, brush.size.height * 0.76f); path.lineTo(brush.size.width * 0.84f, brush.size.height * 0.24f); brush.drawPath(path = path, color = Palette.checkTint, style = Stroke(width = brush.size.minDimension * 0.18f, cap = StrokeCap.Round)); Unit }
            // Accepts only code 200 with a non-blank body that contains neither "<!DOCTYPE" nor
            // "<html", which rules out HTML pages served in place of data.
            25 -> (p1 as ProtectedApiResponse).let { r -> r.code == 200 && r.bodyText.let { b -> !b.isBlank() && !b.contains("<!DOCTYPE") && !b.contains("<html") } }
            // Codes 400 and 404 pass whatever the body. A 2xx code passes only if the body
            // contains the quoted key "ok" or "state". takeIf yields null otherwise, so 500, or
            // 200 with "{}", gives false.
            26 -> (p1 as ProtectedApiResponse).let { r -> r.code.takeIf { it == 400 || it == 404 || (it in 200..299 && (r.bodyText.contains("\"ok\"") || r.bodyText.contains("\"state\""))) } != null }
            // Same body test as case 25, but any code from 200 to 299 is accepted.
            27 -> (p1 as ProtectedApiResponse).let { r -> r.code in 200..299 && r.bodyText.let { b -> !b.isBlank() && !b.contains("<!DOCTYPE") && !b.contains("<html") } }
            28 -> (p1 as PickApp).pkg
            else -> { val enabled = p1 as Boolean; AppSettings.prefs.edit().putBoolean("show_notifications", enabled).apply(); Unit }
        }
    }
}
