package U4

import java.io.Serializable

/**
 * Lazy value without any synchronization.
 */
public class UnsafeLazy<T> : Lazy<T>, Serializable {
    public var initializer: (() -> T)? = null
    public var cachedValue: Any? = UninitializedValue

    override val value: T
        get() {
            // With no locking, this is for one thread only; a throwing initializer leaves
            // UninitializedValue in place, so the next read retries.
            if (cachedValue === UninitializedValue) {
                cachedValue = initializer!!()
                initializer = null
            }
            @Suppress("UNCHECKED_CAST")
            return cachedValue as T
        }

    override fun toString(): String = if (cachedValue !== UninitializedValue) cachedValue.toString() else "Lazy value not initialized yet."
}
