package U4

import java.io.Serializable
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

/**
 * Lazy value whose initializer may run on several threads; the first published value is kept.
 */
public class SafePublicationLazy<T> : Lazy<T>, Serializable {
    @Volatile
    public var initializer: (() -> T)? = null

    @Volatile
    public var cachedValue: Any? = UninitializedValue

    override val value: T
        get() {
            val value = cachedValue
            if (value !== UninitializedValue) {
                @Suppress("UNCHECKED_CAST")
                return value as T
            }

            // Read once into a local, because another thread may clear initializer meanwhile.
            val initializerValue = initializer
            if (initializerValue != null) {
                val initializedValue = initializerValue()
                // Several threads may run the initializer, but only the first to swap UninitializedValue
                // for its result publishes it.
                if (updater.compareAndSet(this, UninitializedValue, initializedValue)) {
                    // Clearing the initializer drops its captured state once a value is published.
                    initializer = null
                    return initializedValue
                }
            }

            // Reached when another thread won the swap; its value in cachedValue is returned instead of
            // this thread's own.
            @Suppress("UNCHECKED_CAST")
            return cachedValue as T
        }

    override fun toString(): String = if (cachedValue !== UninitializedValue) value.toString() else "Lazy value not initialized yet."

    companion object {
        private val updater = AtomicReferenceFieldUpdater.newUpdater<SafePublicationLazy<*>, Any>(SafePublicationLazy::class.java, Any::class.java, "cachedValue")
    }
}
