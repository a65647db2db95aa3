package app.vpn

import com.soltanex.MyVpnService

// Mode 2 of AuthCallbackTask (src/main/java/app/vpn/AuthCallbackTask.kt): watching a VPN process. It names
// EngineConfig's service form, SocksSession and MyVpnService.watchProcess, which no file in the build defines; nothing
// builds it.
//
//    /**
//     * Here extra holds the port and label the authCode, the reverse of the other two constructors.
//     */
//    constructor(route: Process, activity: EngineConfig, attempt: MyVpnService, port: SocksSession, authCode: String) {
//        this.mode = 2
//        this.payload = route
//        this.activity = activity
//        this.attempt = attempt
//        this.extra = port
//        this.label = authCode
//    }
//
//            else -> {
//                val route = payload as Process
//                val activity = this.activity as EngineConfig
//                val attempt = this.attempt as MyVpnService
//                val port = extra as SocksSession
//                val authCode = label
//                MyVpnService.watchProcess(route, activity, attempt, port, authCode)
//            }
