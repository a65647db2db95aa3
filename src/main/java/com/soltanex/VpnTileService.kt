package com.soltanex

import android.content.Context
import android.content.Intent
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import androidx.core.content.ContextCompat
import app.vpn.AppPrefs
import app.vpn.VpnWakeHelper

/** Quick-settings tile: its state follows MyVpnService.isRunning; a click connects (QUICK_CONNECT) or stops the VPN. */
class VpnTileService : TileService() {

    companion object {
        // The tile the panel shows right now, so a change of the service's state reaches it at once.
        @Volatile private var listening: VpnTileService? = null

        fun requestTileListening(context: Context) = VpnWakeHelper.requestTileListening(context)

        fun requestListeningStateUpdate(context: Context) = requestTileListening(context)

        fun updateTile(context: Context) {
            requestTileListening(context)
            listening?.refresh()
        }
    }

    override fun onStartListening() {
        listening = this
        refresh()
    }

    override fun onStopListening() {
        listening = null
    }

    override fun onClick() {
        val intent = Intent(this, MyVpnService::class.java)
        if (MyVpnService.isRunning) {
            // The user's off, as the home's power button: the wish goes, and with it a connection MainActivity holds.
            AppPrefs.ensureInitialized(this)
            AppPrefs.setVpnUserWantsOn(false)
            startService(intent.setAction(MyVpnService.ACTION_STOP_VPN))
        } else {
            // The service calls startForeground at once (showNotification "Подключение...").
            ContextCompat.startForegroundService(this, intent.setAction(MyVpnService.ACTION_QUICK_CONNECT))
        }
    }

    private fun refresh() {
        val tile = qsTile ?: return
        tile.state = if (MyVpnService.isRunning) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.updateTile()
    }
}
