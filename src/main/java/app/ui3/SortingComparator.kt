/*
 * Mode 0 orders AppMessage items by descending priority. Any other mode orders PickApp items by
 * case-insensitive label.
 */
package app.ui3

import java.util.Comparator

class SortingComparator(private val mode: Int) : Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int = when (mode) {
        0    -> compareValues((o2 as AppMessage).priority, (o1 as AppMessage).priority)
        else -> (o1 as PickApp).label.lowercase().compareTo((o2 as PickApp).label.lowercase())
    }
}
