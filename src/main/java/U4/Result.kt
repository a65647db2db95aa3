package U4

import java.io.Serializable

/**
 * Wraps a result value; a failed result holds a [Failure].
 */
public class Result(
        public val value: Any?
) : Serializable {
    override fun equals(other: Any?): Boolean = other is Result && value == other.value
    /**
     * A null value hashes to 0.
     */
    override fun hashCode(): Int = value?.hashCode() ?: 0
    /**
     * A held Failure prints as Failure(...); any other value, null included, prints as Success(value).
     */
    override fun toString(): String = if (value is Failure) value.toString() else "Success($value)"

    public companion object {
        /**
         * Returns the exception held by [value] if it is a [Failure], or null otherwise.
         */
        @JvmStatic
        public fun exceptionOrNull(value: Any?): Throwable? = (value as? Failure)?.exception
    }
}
