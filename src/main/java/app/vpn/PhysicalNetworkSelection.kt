/*
 * Pairs a chosen Android Network with its numeric handle id.
 */
package app.vpn

import android.net.Network

data class PhysicalNetworkSelection(val network: Network, val handleId: Long)
