/*
 * Requests a payment link for a tariff off the main thread and clears the paying flag. It then
 * opens the link in a viewer, or shows a toast on failure.
 */
package app.ui3

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Создаёт платёж и открывает ссылку на оплату. */
class PaymentOpener(
    private val context: Context,
    private val tariff: Tariff,
    private val paying: MutableState<Boolean>,
) {
    suspend fun invoke() {
        // A null result means payment creation failed. The IO dispatcher keeps the blocking
        // request off the caller's thread.
        val url = withContext(Dispatchers.IO) { CreatePaymentCoroutine(context, tariff, null).invokeSuspend(Unit) as String? }
        paying.value = false
        if (url != null) {
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: Exception) {
                Toast.makeText(context, "Не удалось открыть оплату", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(context, "Ошибка создания платежа", Toast.LENGTH_SHORT).show()
        }
    }
}
