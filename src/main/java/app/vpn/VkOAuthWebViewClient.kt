/*
 * Controls navigation inside the OAuth WebView dialog. It catches the blank redirect page to
 * extract the access token, blocks intent links, and lets only https pages on allowed hosts load.
 */
package app.vpn

import android.app.Dialog
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import com.soltanex.MainActivity
import java.util.Locale
import kotlin.jvm.internal.Ref
import app.vpn.DebugLogger

@Suppress("DEPRECATION")
class VkOAuthWebViewClient(
    private val dialogRef: Ref.ObjectRef<*>,
    private val tokenCallback: (String) -> Unit,
    private val activity: MainActivity,
    private val allowedHosts: Set<String>
    ) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url?.toString() ?: return false

        if (url.startsWith("https://oauth.vk.com/blank.html")) {
            // Swapping # for ? lets Uri read the fragment as a query. For example,
            // blank.html#access_token=abc becomes blank.html?access_token=abc, which gives abc.
            val fragment = url.replace("#", "?")
            val token = Uri.parse(fragment).getQueryParameter("access_token")
            if (!token.isNullOrEmpty()) {
                DebugLogger.logInfo("VK OAuth: got access_token")
                (dialogRef.element as Dialog?)?.dismiss()
                tokenCallback(token)
                // Returning true cancels the WebView load, so the redirect page itself is never
                // shown, whether or not a token was found.
                return true
            }
            DebugLogger.logWarn("VK OAuth: redirect did not contain an accepted token")
            (dialogRef.element as Dialog?)?.dismiss()
            Toast.makeText(activity, "Авторизация не удалась", Toast.LENGTH_SHORT).show()
            return true
        }
        if (url.startsWith("intent://")) {
            DebugLogger.logWarn("VK OAuth: blocked intent scheme")
            return true
        }
        val uri = Uri.parse(url)
        // A host passes if it equals an allowed host or ends with a dot plus one. So a.example.org
        // passes for example.org, but xexample.org does not.
        if (uri.scheme != "https" || uri.host?.lowercase(Locale.ROOT)?.let { host ->
                allowedHosts.any { host == it || host.endsWith(".$it") }
            } != true) {
            DebugLogger.logWarn("VK OAuth: blocked navigation host")
            return true
        }
        return false
    }
}
