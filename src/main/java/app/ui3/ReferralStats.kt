/*
 * Holds referral figures: link state, link, counts and bonuses.
 */
package app.ui3

data class ReferralStats(
    val linked: Boolean,
    val link: String,
    val total: Int,
    val success: Int,
    val bonusGb: Int,
    val bonusDays: Int
)
