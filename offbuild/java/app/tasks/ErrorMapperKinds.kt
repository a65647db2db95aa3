/*
 * Maps one argument o to a value according to ErrorMapper's kind. Kinds 0-15 pass the cast
 * argument to static SDK helpers. Kinds 16-27 are small inline conversions and checks: entry and
 * hex formatting, log marker matching and HTTP status tests. Any other kind hands o as a String to
 * MyVpnService.handleLine. Each branch casts o to the type it expects, so an argument of the wrong
 * type throws ClassCastException.
 */
package app.tasks

import app.vpn.DebugLogger
import app.vpn.LogReader
import app.vpn.ProtectedApiResponse
import com.vk.id.VKID
import com.vk.id.internal.api.VKIDApiService
import com.vk.id.internal.auth.AuthActivity
import com.vk.id.internal.auth.`AuthActivity$handleStartAuth$1`
import com.vk.id.internal.auth.app.SilentAuthInfoUtils
import com.vk.id.internal.auth.app.SilentAuthServicesProvider
import com.vk.id.internal.auth.app.VkAuthProviderInfo
import com.vk.id.network.http.HttpResponse
import com.vk.id.network.http.UrlBuilder
import com.vk.id.network.util.CreateRequestKt
import com.soltanex.MyVpnService
import java.net.InetAddress

// The kinds of ErrorMapper whose names no file in the build defines: the VK ID SDK internals (0-15),
// LogReader.markers and ProtectedApiResponse.statusCode (16-27), MyVpnService.handleLine (else). ErrorMapper's else
// branch throws for them.
internal fun ErrorMapper.invokeWaiting(o: Any?): Any? = when (kind) {
    0 -> VKID.a(o as Throwable)
    1 -> VKIDApiService.c(o as HttpResponse)
    2 -> VKIDApiService.d(o as HttpResponse)
    3 -> AuthActivity.l(o as Throwable)
    4 -> AuthActivity.i(o as Throwable)
    5 -> AuthActivity.j(o as Throwable)
    6 -> AuthActivity.n(o as Throwable)
    7 -> AuthActivity.c(o as Throwable)
    8 -> AuthActivity.k(o as Throwable)
    9 -> AuthActivity.d(o as Throwable)
    10 -> `AuthActivity$handleStartAuth$1`.a(o as Throwable)
    11 -> SilentAuthInfoUtils.a(o as ByteArray)
    12 -> SilentAuthServicesProvider.a(o as VkAuthProviderInfo)
    13 -> UrlBuilder.a(o as Map.Entry<String, String>)
    14 -> CreateRequestKt.b(o as HttpResponse)
    15 -> CreateRequestKt.a(o as Map.Entry<String, String>)
    16 -> {
        val entry = o as Map.Entry<*, *>
        " " + (entry.key as String) + "=" + (entry.value as String)
    }
    // Kinds 17-20 each render a byte as two lowercase hex digits. A negative byte such as -1 gives
    // "ff", because %x formats a Byte as its unsigned value.
    17 -> "%02x".format(o as Byte)
    18 -> "%02x".format(o as Byte)
    19 -> "%02x".format(o as Byte)
    20 -> "%02x".format(o as Byte)
    21 -> (o as Long) > 0L
    22 -> {
        val line = o as String
        // Case-sensitive substring match (ignoreCase is false) against each marker. It returns
        // true at the first match and false when the marker list is empty.
        LogReader.markers.any { line.contains(it as CharSequence, false) }
    }
    23 -> (o as MatchResult).value
    24 -> {
        val response = o as ProtectedApiResponse
        // True only for exactly 200 with a non-empty body, so a 204 or an empty 200 gives false.
        response.statusCode == 200 && response.body.size != 0
    }
    25 -> {
        val code = (o as ProtectedApiResponse).statusCode
        // Accepts any 2xx. Kind 27 also accepts 3xx, so a 302 passes kind 27 but not kind 25.
        200 <= code && code < 300
    }
    26 -> (o as InetAddress).hostAddress
    27 -> {
        val code = (o as ProtectedApiResponse).statusCode
        200 <= code && code < 400
    }
    else -> MyVpnService.handleLine(o as String)
}
