/*
 * Shared predicate that returns true for any non-empty string, reused through instance.
 */
package app.vpn

class IsNotEmptyFunction : Function1<String, Boolean> {
    override fun invoke(s: String): Boolean = s.isNotEmpty()

    companion object {
        val instance: IsNotEmptyFunction = IsNotEmptyFunction()
    }
}
