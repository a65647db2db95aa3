/*
 * Mutable set of strings whose members count as present for five minutes after their latest add.
 * The ConcurrentHashMap of add times serves both membership and age.
 */
package app.vpn

import java.util.concurrent.ConcurrentHashMap

class ExpiringStringSet : AbstractMutableSet<String>() {
    val timestamps = ConcurrentHashMap<String, Long>()
    val ttlMillis = 5 * 60_000L
    
    override val size: Int get() = timestamps.size
    
    override fun contains(element: String): Boolean {
        val timestamp = timestamps[element] ?: return false
        // Expiry is checked only here. size and iterator still include stale keys until a
        // contains, remove or clear drops them. An entry added at t=0 tests absent from t=300001
        // ms.
        if (System.currentTimeMillis() - timestamp > ttlMillis) {
            // Removes only the entry read here, so one re-added meanwhile stays.
            timestamps.remove(element, timestamp)
            return false
        }
        return true
    }
    
    override fun iterator(): MutableIterator<String> = timestamps.keys.iterator()
    override fun add(element: String): Boolean {
        // Re-adding a present member refreshes its timestamp, and the method returns true even
        // then.
        timestamps[element] = System.currentTimeMillis()
        return true
    }
    override fun remove(element: String): Boolean = timestamps.remove(element) != null
    override fun clear() = timestamps.clear()
}
