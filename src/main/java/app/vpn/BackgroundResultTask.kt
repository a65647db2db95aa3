/*
 * Runs one background job chosen by kind and returns its result. Kind 2 returns an update APK file
 * or null, kinds 3 and 5 and any unlisted kind return what host.getFromBackend gives for a fixed
 * path, and kinds 0, 1 and 4 throw. For kind 2, a staged file that host.validateUpdateApk accepts
 * is reused. Otherwise the APK is streamed into a .part file, first from host.apkBaseUrl and then,
 * if that gives no result, over a protected socket from the pinned origin, and
 * host.acceptDownloadedApk turns the .part file into the returned file.
 */
package app.vpn

import android.os.Build
import app.logging.ErrorLog
import com.soltanex.MainActivity
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL

/**
 * Implements () -> Any? so a caller can run it as a plain function; the result type depends on
 * kind.
 */
internal class BackgroundResultTask(@JvmField val host: MainActivity, @JvmField val kind: Int) : () -> Any? {
  override fun invoke(): Any? {
    return when (kind) {
      2 -> {
        // Only the first, preferred ABI decides: armeabi-v7a there selects the 32-bit build, while
        // any other ABI or an empty list selects vpnr.apk.
        val abi = android.os.Build.SUPPORTED_ABIS.firstOrNull()
        val apkName =
          if (abi?.contains("armeabi-v7a") == true)
            "vpnr_arm32.apk"
          else
            "vpnr.apk"
        val target = File(host.getExternalFilesDir(null), "updates/vpnr_update.apk")
        target.parentFile?.mkdirs()
        // A staged file that still validates skips both downloads.
        if (target.isFile && host.validateUpdateApk(target)) {
          DebugLogger.logInfo(
            "UPDATE_STAGED_REUSED version=${AppPrefs.pendingUpdateVersion} bytes=${target.length()} route=activity_fallback",
          )
          target
        } else {
          val tmp = File(target.parentFile, "vpnr_update.apk.part")
          // A null base URL, or one not starting with "http", skips straight to the pinned origin.
          host.apkBaseUrl?.takeIf { it.startsWith("http") }?.let { link ->
            try {
              DebugLogger.logInfo("downloadUpdateApk: $link/$apkName")
              val u = URL("$link/$apkName")
              val c =
                try {
                  // If host.openApkConnection throws, a plain openConnection is used with the same
                  // 30 s connect and 60 s read timeouts.
                  host.openApkConnection(u).apply { connectTimeout = 30000; readTimeout = 60000 }
                } catch (_: Exception) {
                  (u.openConnection() as HttpURLConnection).apply { connectTimeout = 30000; readTimeout = 60000 }
                }
              // The connection is released whether the download ends or throws (an error status).
              try {
                val input = c.inputStream
                input.use { source -> FileOutputStream(tmp).use { output -> source.copyTo(output, 8192) } }
              } finally {
                c.disconnect()
              }
              host.acceptDownloadedApk(tmp, target)?.let {
                DebugLogger.logInfo("downloadUpdateApk: готово ${it.length()} байт (DNS), APK валиден")
                // Because let is inline, this returns from invoke and skips the pinned-origin
                // path.
                return it
              }
              DebugLogger.logWarn("downloadUpdateApk: DNS-скачка дала битый/неполный APK — отброшено")
            } catch (e: Exception) {
              // Any failure here also falls through to the pinned origin.
              ErrorLog.log(e, StringBuilder("downloadUpdateApk DNS: "), DebugLogger)
            }
          }
          val downloadedFromPinnedOrigin =
            // The pinned origin ("host:port") is pref update_origin when set; runs and tests point it at this machine.
            Pair(AppPrefs.prefs.getString("update_origin", null) ?: "203.0.113.10:443", "/$apkName").let { (ip, path) ->
              DebugLogger.logInfo("downloadUpdateApk: пиновый origin $ip$path")
              var ok = false
              val raw = host.createProtectedSocket()
              try {
                raw.connect(InetSocketAddress(ip.substringBeforeLast(':'), ip.substringAfterLast(':').toInt()), 5000)
                raw.soTimeout = 60000
                val tls = host.createTlsSocket(raw)
                // "Connection: close" makes the server end the stream after the body, which is
                // what ends the copy loop below.
                tls.getOutputStream().write(
                  (
                    "GET $path HTTP/1.1\r\nHost: update-host.example\r\nUser-Agent: vpnr-updater\r\nConnection: close\r\n\r\n"
                  ).toByteArray(Charsets.US_ASCII),
                )
                tls.getOutputStream().flush()
                val input = BufferedInputStream(tls.getInputStream())
                // Read the response header up to the first blank line.
                val header = StringBuilder()
                var matched = 0
                // matched counts how much of "\r\n\r\n" the latest bytes form, and any other byte
                // resets it to 0. End of stream exits early with matched below 4.
                while (matched < 4) {
                  val value = input.read()
                  if (value < 0) break
                  val char = value.toChar()
                  header.append(char)
                  matched =
                    when {
                      matched == 0 && char == '\r' -> 1
                      matched == 1 && char == '\n' -> 2
                      matched == 2 && char == '\r' -> 3
                      matched == 3 && char == '\n' -> 4
                      else -> 0
                    }
                }
                // The status is the second token of the first line, so "HTTP/1.1 200 OK" gives
                // 200. A missing or non-numeric token gives 0 and takes the else branch.
                val status =
                  header.toString().substringBefore("\r\n").split(" ").getOrNull(1)?.toIntOrNull() ?: 0
                if (status == 200) {
                  // The body is copied byte for byte until end of stream; header fields such as
                  // Content-Length are not consulted.
                  tmp.outputStream().use { output ->
                    val buffer = ByteArray(16384)
                    while (true) {
                      val read = input.read(buffer)
                      if (read == -1) break
                      output.write(buffer, 0, read)
                    }
                  }
                  try { tls.close() } catch (_: Exception) {}
                  val valid = host.validateUpdateApk(tmp)
                  DebugLogger.logInfo("downloadViaProtectedSocket: $ip$path -> ${tmp.length()} bytes (validApk=$valid)")
                  // ok is true only when the received file validates.
                  ok = valid
                } else {
                  DebugLogger.logWarn("downloadViaProtectedSocket: HTTP $status from $ip$path")
                  try { tls.close() } catch (_: Exception) {}
                }
              } catch (e: Exception) {
                DebugLogger.logWarn("downloadViaProtectedSocket: ${e.message}")
              } finally {
                // The raw socket is closed on every path, including after an exception.
                try { raw.close() } catch (_: Exception) {}
              }
              ok
            }
          // The .part file reaches acceptDownloadedApk only when it validated.
          if (downloadedFromPinnedOrigin) host.acceptDownloadedApk(tmp, target) else null
        }
      }
      3 -> {
        // The request carries the device's hwid as the device query parameter.
        host.getFromBackend("/api/apk/link?device=${host.getHwid()}")
      }
      // Kinds 0, 1 and 4 (bounded log payload, VPN permission, ArmBase request) use names nothing in the build
      // defines yet; they wait in offbuild/java/app/vpn/BackgroundResultTaskKinds.kt.
      0, 1, 4 -> throw IllegalArgumentException("BackgroundResultTask kind $kind")
      5 -> host.getFromBackend("/vpn_servers.json")
      else -> host.getFromBackend("/api/apk/link?device=${host.getHwid()}")
    }
  }
}
