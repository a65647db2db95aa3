package app.vpn

import com.soltanex.MainActivity

/**
 * Keeps its activity and holder, but execute() uses neither.
 */
class ActivityCheckJob(
    private val activity: MainActivity,
    private val holder: kotlin.jvm.internal.v_2
) {
    fun execute() {
        // The flag is read but nothing else is done
        val alive = MainActivity.activityAlive
    }
}
