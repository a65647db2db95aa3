package app.vpn

// The Bunker branch of ActivityResultHandler's kind 1 (src/main/java/app/vpn/ActivityResultHandler.kt), VPN consent
// for a Bunker start: MainActivity's autoConnect and bunkerEnabled flags and startBunkerVpn2() are not in the build,
// where the Bunker start ends as not built (MainActivity.requestVpnPermission); it comes back with that start.
//
//                    } else if (b.autoConnect) {
//                        b.autoConnect = false
//                        b.bunkerEnabled = true
//                        b.startBunkerVpn2()
