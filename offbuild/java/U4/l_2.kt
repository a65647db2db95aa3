package U4

import java.io.Serializable
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

/**
 * Lazy value whose initializer may run on several threads; the first published value is kept.
 */
public class l_2<T> : Lazy<T>, Serializable {
    @Volatile
    public var initializer: (() -> T)? = null

    @Volatile
    public var b: Any? = o_2

    override val value: T
        get() {
            val value = b
            if (value !== o_2) {
                @Suppress("UNCHECKED_CAST")
                return value as T
            }

            // Read once into a local, because another thread may clear initializer meanwhile.
            val initializerValue = initializer
            if (initializerValue != null) {
                val initializedValue = initializerValue()
                // Several threads may run the initializer, but only the first to swap o_2 for its
                // result publishes it.
                if (updater.compareAndSet(this, o_2, initializedValue)) {
                    // Clearing the initializer drops its captured state once a value is published.
                    initializer = null
                    return initializedValue
                }
            }

            // Reached when another thread won the swap; its value in b is returned instead of this
            // thread's own.
            @Suppress("UNCHECKED_CAST")
            return b as T
        }

    override fun toString(): String = if (b !== o_2) value.toString() else "Lazy value not initialized yet."

    companion object {
        private val updater = AtomicReferenceFieldUpdater.newUpdater<l_2<*>, Any>(l_2::class.java, Any::class.java, "b")
    }
}
