package app.vpn

import app.theme.Palette
import com.soltanex.MyVpnService
import androidx.compose.ui.graphics.drawscope.DrawScope

// The rest of DispatchFunction (src/main/java/app/vpn/DispatchFunction.kt): cases 0-10 call MyVpnService members that
// no file in the build defines (mapLine ... mapTag), case 22 AlertScreens' bell, which goes with the inbox. Nothing asks
// for them.
class DispatchFunction(val caseIndex: Int) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        return when (caseIndex) {
            0 -> MyVpnService.mapLine(p1 as String)
            1 -> MyVpnService.mapStatus(p1 as String)
            2 -> MyVpnService.mapHost(p1 as String)
            3 -> MyVpnService.mapEntry(p1 as String)
            4 -> MyVpnService.mapMillis(p1 as Long)
            5 -> MyVpnService.mapCode(p1 as Int)
            6 -> MyVpnService.mapLabel(p1 as String)
            7 -> MyVpnService.mapDuration(p1 as Long)
            8 -> MyVpnService.mapReason(p1 as String)
            9 -> MyVpnService.mapNetId(p1 as Long)
            10 -> MyVpnService.mapTag(p1 as String)
            22 -> { val drawScope = p1 as DrawScope; with(app.ui3.AlertScreens) { drawScope.drawEnvelopeIcon(Palette.iconTint, drawScope.size.minDimension) }; Unit }
            else -> Unit
        }
    }
}
