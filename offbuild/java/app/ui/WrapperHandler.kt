/*
 * Reuses kind, instance and flag for several roles chosen by constructor: bottom-sheet insets
 * listener, text-direction check, sign-in result observer and preferences-based shutdown check.
 * Methods that read instance cast it to their role's type, so each works only on an object built
 * for that role. flag holds role state: the isLikelyRtl fallback, whether the preferences were
 * opened, and whether onChanged ran.
 */
package app.ui

import insets.InitialPadding
import insets.InsetsListener
import insets.ViewLayoutUtils
import loaders.ResultLoader
import signin.SignInCallbacks
import textdirection.DirectionAlgorithm
import windowinsets.WindowInsetsData

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior

class WrapperHandler : InsetsListener, Observer<Any?> {
	// Role of this instance; 3 marks a sign-in result observer (see toString).
	var kind: Int = 0
	var instance: Any? = null
	var flag: Boolean = false

	constructor() {
		kind = 1
	}

	constructor(kind: Int, instance: Any?) {
		this.kind = kind
		this.instance = instance
	}

	constructor(algorithm: DirectionAlgorithm?, flag: Boolean) : this(4, algorithm) {
		this.flag = flag
	}

	constructor(loader: ResultLoader?, callbacks: SignInCallbacks?) {
		kind = 3
		flag = false
		instance = callbacks
	}

	constructor(behavior: BottomSheetBehavior<*>?, flag: Boolean) {
		kind = 0
		instance = behavior
		this.flag = flag
	}

	fun isFlagSet(): Boolean {
		return flag
	}

	val prefs: SharedPreferences
		get() {
			// Marks the preferences as opened, so later isShutdown calls also read them on the
			// main thread; instance must be a Context.
			flag = true
			return (instance as Context?)!!.getSharedPreferences(
				"tracer-com.vk.id.tracking.tracer",
				Context.MODE_PRIVATE
			)
		}

	// The preferences are only read off the main thread, or once they have been opened before.
	fun isShutdown(eventName: String?): Boolean {
		if (flag || Looper.myLooper() != Looper.getMainLooper()) {
			// An event is shut down while now is before the global or the per-event until-time, so
			// a stored 5000 for the event blocks a call at 4000. Missing keys read as
			// Long.MIN_VALUE and never block, and a null eventName yields a key containing null.
			val nowMillis = System.currentTimeMillis()
			if (nowMillis < prefs.getLong("system.shutdown.until.ts", Long.MIN_VALUE) ||
				nowMillis < prefs.getLong("system.$eventName.shutdown.until.ts", Long.MIN_VALUE)
			) {
				return true
			}
		}
		return false
	}

	/**
	 * Null text, a negative count or a count beyond the text length throws
	 * IllegalArgumentException. Without an algorithm, the flag is returned without scanning.
	 */
	fun isLikelyRtl(text: CharSequence?, count: Int): Boolean {
		if (text == null || count < 0 || text.length - count < 0) {
			throw IllegalArgumentException()
		}
		val algorithm = instance as DirectionAlgorithm?
		if (algorithm == null) {
			return isFlagSet()
		}
		// The first character with a strong direction decides.
		var textDir = STATE_UNKNOWN
		var index = 0
		// For example, "12 abc" ends as LTR at 'a', since the digits and the space have no strong
		// direction.
		while (index < count && textDir == STATE_UNKNOWN) {
			textDir = when (Character.getDirectionality(text[index])) {
				Character.DIRECTIONALITY_LEFT_TO_RIGHT,
				Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING,
				Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE -> STATE_LTR
				Character.DIRECTIONALITY_RIGHT_TO_LEFT,
				Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC,
				Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING,
				Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE -> STATE_RTL
				else -> STATE_UNKNOWN
			}
			index++
		}
		return if (textDir != STATE_RTL) {
			if (textDir != STATE_LTR) {
				// No strong direction in the text: fall back to the default.
				isFlagSet()
			} else false
		} else true
	}

	/**
	 * Any value ends the sign-in activity: its M and N are passed to setResult, it finishes, and
	 * flag records that this ran.
	 */
	override fun onChanged(value: Any?) {
		val callbacks = instance as SignInCallbacks
		val signInHubActivity = callbacks.activity as SignInHubActivity
		signInHubActivity.setResult(signInHubActivity.M, signInHubActivity.N)
		signInHubActivity.finish()
		flag = true
	}

	override fun toString(): String {
		when (kind) {
			3 -> return (instance as SignInCallbacks).toString()
			else -> return super.toString()
		}
	}

	// Applies the window insets to the bottom sheet's padding and margins.
	override fun onApplyWindowInsets(
		v: View,
		insets: WindowInsetsData,
		initialPadding: InitialPadding
	): WindowInsetsData {
		// f supplies the top, left and right used for padding and margins; f2 is read only for its
		// bottom, and only when flag is set.
		val f = insets.impl.getInsets(7)
		val f2 = insets.impl.getInsets(32)

		val behavior = instance as BottomSheetBehavior<*>
		val top = f.top
		val right = f.right
		val left = f.left
		behavior.w = top

		val rtl = ViewLayoutUtils.isLayoutRtl(v)

		var paddingBottom = v.paddingBottom

		var paddingLeft = v.paddingLeft

		var paddingRight = v.paddingRight

		// Each padding side is recomputed only when its behavior field is true; otherwise the
		// current padding on that side stays.
		if (behavior.o) {
			behavior.v = insets.bottomInset()
			paddingBottom = behavior.v + initialPadding.bottom
		}

		if (behavior.p) {
			// For example, in LTR an initial start of 16 and a left inset of 24 give left padding
			// 40; RTL uses the initial end instead.
			paddingLeft = (if (rtl) initialPadding.end else initialPadding.start) + left
		}

		if (behavior.q) {
			paddingRight = (if (rtl) initialPadding.start else initialPadding.end) + right
		}

		val mlp = v.layoutParams as ViewGroup.MarginLayoutParams
		var changed = false

		// Margins are written only when they differ, and layoutParams is reassigned only if one
		// changed, which avoids a needless layout request.
		if (behavior.s && mlp.leftMargin != left) {
			mlp.leftMargin = left
			changed = true
		}

		if (behavior.t && mlp.rightMargin != right) {
			mlp.rightMargin = right
			changed = true
		}

		if (behavior.u && mlp.topMargin != f.top) {
			mlp.topMargin = f.top
			changed = true
		}

		if (changed) {
			v.layoutParams = mlp
		}

		v.setPadding(paddingLeft, v.paddingTop, paddingRight, paddingBottom)

		if (flag) {
			behavior.m = f2.bottom
		}

		if (behavior.o || flag) {
			behavior.I()
		}

		return insets
	}

	companion object {
		private const val STATE_RTL = 0

		private const val STATE_LTR = 1

		private const val STATE_UNKNOWN = 2
	}
}
