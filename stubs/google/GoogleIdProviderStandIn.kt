// Stands in for what androidx.credentials finds behind it on a device with Google Play services (its
// play-services-auth provider and the Google account picker), which is not served: the manifest names this
// provider the way that library names its own. It signs in the device's Google account (made once per
// installation and kept in the stand-in's own prefs) and answers a Google ID option with a Google ID token
// credential: an unsigned JWT naming the account (sub) and the web client id asked for (aud).
package google

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import java.security.SecureRandom
import java.util.concurrent.Executor

class GoogleIdProviderStandIn(private val context: Context) : CredentialProvider {
    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.filterIsInstance<GetGoogleIdOption>().firstOrNull()
        executor.execute {
            when {
                cancellationSignal?.isCanceled == true -> callback.onError(GetCredentialCancellationException("cancelled"))
                option == null -> callback.onError(NoCredentialException("no Google ID option asked for"))
                else -> callback.onResult(GetCredentialResponse(credential(option.serverClientId)))
            }
        }
    }

    private fun credential(audience: String): GoogleIdTokenCredential {
        val prefs = context.getSharedPreferences("google_id_stand_in", Context.MODE_PRIVATE)
        val sub = prefs.getString("sub", null) ?: (1 + SecureRandom().nextLong().ushr(1)).toString().also { prefs.edit().putString("sub", it).apply() }
        fun part(o: JSONObject) = Base64.encodeToString(o.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        val token = part(JSONObject().put("alg", "none").put("typ", "JWT")) + "." + part(JSONObject().put("sub", sub).put("aud", audience)) + "."
        return GoogleIdTokenCredential.Builder().setId(sub).setIdToken(token).build()
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = executor.execute { callback.onError(CreateCredentialUnsupportedException("only Google ID sign-in")) }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = executor.execute { callback.onResult(null) }

    /** The manifest entry that names the provider (androidx.credentials.CREDENTIAL_PROVIDER_KEY); it does nothing itself. */
    class Holder : Service() {
        override fun onBind(intent: Intent?) = null
    }
}
