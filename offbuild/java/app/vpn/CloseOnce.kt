/*
 * Performs a dispatch-and-close at most once per instance, and repeat calls return the first
 * outcome without retrying.
 */
package app.vpn

internal class CloseOnce(private val input: Int) {
    private var attempted = false
    private var succeeded = false
    private var failure: Exception? = null

    @Synchronized
    operator fun invoke(dispatch: DispatchFunction): Boolean {
        if (attempted) return succeeded

        attempted = true
        try {
            // A null dispatch result fails at !! and is caught and recorded like any other
            // failure.
            dispatch(input)!!.close()
            succeeded = true
        } catch (error: Exception) {
            failure = error
        }

        return succeeded
    }

}
