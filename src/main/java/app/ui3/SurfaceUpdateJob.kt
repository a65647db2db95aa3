/*
 * Logs one info line: the surface's shown flag, the update version, and forced written as 1 or 0.
 */
package app.ui3

import app.vpn.DebugLogger
import app.vpn.UpdateSurface

class SurfaceUpdateJob(val surfaceRef: UpdateSurface, val update: PendingUpdate) {
    fun run() { DebugLogger.logInfo("UPDATE_SURFACE shown=${surfaceRef.shown} version=${update.version} forced=${if (update.forced) 1 else 0}") }
}
