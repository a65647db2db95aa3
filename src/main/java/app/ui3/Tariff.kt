/*
 * Holds one purchasable plan: sku, label, price, badge, days, data.
 */
package app.ui3

data class Tariff(
    val sku: String,
    val title: String,
    val price: Int,
    val badge: String,
    val days: Int,
    val gb: Int
)
