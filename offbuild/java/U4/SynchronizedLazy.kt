/*
 * Computes the value once under a lock on this instance and caches it in a volatile field, so
 * reads after initialization take no lock; the first check runs outside the lock.
 */
package U4

import java.io.Serializable

/**
 * Lazy value that is initialized under a lock.
 */
public class SynchronizedLazy<out T>(initializer: () -> T) : Lazy<T>, Serializable {
    private var initializer: (() -> T)? = initializer

    @Volatile
    private var cachedValue: Any? = UninitializedValue

    private val lock = this

    override val value: T get() {
        val v1 = cachedValue
        if (v1 !== UninitializedValue) {
            @Suppress("UNCHECKED_CAST")
            return v1 as T
        }

        return synchronized(lock) {
            // Rechecked because another thread may have set the value while this one waited for
            // the lock.
            val v2 = cachedValue
            if (v2 !== UninitializedValue) {
                @Suppress("UNCHECKED_CAST") (v2 as T)
            } else {
                val typedValue = initializer!!()
                cachedValue = typedValue
                initializer = null
                typedValue
            }
        }
    }

    override fun toString(): String = if (cachedValue !== UninitializedValue) cachedValue.toString() else "Lazy value not initialized yet."
}
