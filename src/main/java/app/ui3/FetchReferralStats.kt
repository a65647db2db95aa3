/*
 * Requests the referral statistics for this device and replaces the shared state with the parsed
 * result. Missing JSON fields fall back to false, an empty string or 0. A null response or a body
 * that fails to parse leaves stats null, so the state is cleared rather than keeping earlier
 * figures.
 */
package app.ui3

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class FetchReferralStats(
    val context: Context,
    val referralStats: MutableState<ReferralStats?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val response = ServerApi.request("/api/apk/referral-stats?device=" + ServerApi.deviceId(context), "")
        var stats: ReferralStats? = null
        if (response != null) {
            try {
                val json = JSONObject(response)
                val linked = json.optBoolean("linked", false)
                val referralLink = json.optString("referral_link", "")
                val referralsTotal = json.optInt("referrals_total", 0)
                val referralsSuccess = json.optInt("referrals_success", 0)
                val bonusGb = json.optInt("bonus_gb", 0)
                val bonusDays = json.optInt("bonus_days", 0)
                stats = ReferralStats(linked, referralLink, referralsTotal, referralsSuccess, bonusGb, bonusDays)
            } catch (e: Exception) {
            }
        }
        // For example, a body of {"linked":true} yields ReferralStats(true, "", 0, 0, 0, 0).
        referralStats.value = stats
    }
}
