package U4

import java.io.Serializable

/**
 * Lazy value without any synchronization.
 */
public class q_2<T> : Lazy<T>, Serializable {
    public var initializer: (() -> T)? = null
    public var cachedValue: Any? = o_2

    override val value: T
        get() {
            // With no locking, this is for one thread only; a throwing initializer leaves o_2 in
            // place, so the next read retries.
            if (cachedValue === o_2) {
                cachedValue = initializer!!()
                initializer = null
            }
            @Suppress("UNCHECKED_CAST")
            return cachedValue as T
        }

    override fun toString(): String = if (cachedValue !== o_2) cachedValue.toString() else "Lazy value not initialized yet."
}
