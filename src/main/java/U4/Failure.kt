/*
 * Wraps a failed result's exception; two failures are equal when their exceptions are equal, and
 * hash and text come from it.
 */
package U4

import java.io.Serializable

/**
 * Holds the exception of a failed result.
 */
public class Failure @PublishedApi internal constructor(
        @PublishedApi
        internal val exception: Throwable
) : Serializable {
    override fun equals(other: Any?): Boolean = other is Failure && exception == other.exception
    override fun hashCode(): Int = exception.hashCode()
    override fun toString(): String = "Failure($exception)"
}
