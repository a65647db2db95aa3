package app.ui3

import android.content.Context
import app.vpn.AppState

/** Loads the accepted config (cache first, else the backend) so the screens have the server list. */
internal fun LoadConfigJob(context: Context) {
    AppState.loadConfig(context, AppState.deviceUuid(context))
}
