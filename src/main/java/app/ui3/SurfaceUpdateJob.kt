package app.ui3

import app.vpn.DebugLogger
import app.vpn.UpdateSurface

class SurfaceUpdateJob(val surfaceRef: UpdateSurface, val s: PendingUpdate) {
    /**
     * forced is logged as 1 or 0.
     */
    fun run() { DebugLogger.logInfo("UPDATE_SURFACE shown=${surfaceRef.shown} version=${s.version} forced=${if (s.forced) 1 else 0}") }
}
