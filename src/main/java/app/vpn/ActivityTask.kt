/*
 * Suspend function taking the activity and a shared generation counter.
 */
package app.vpn

import com.soltanex.MainActivity
import kotlin.jvm.internal.Ref

suspend fun ActivityTask(activity: MainActivity, activityGeneration: Ref.IntRef) {
}
