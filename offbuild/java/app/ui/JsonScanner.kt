package app.ui

import accessibility.ViewCommand
import collection.IntKeyMap
import dialog.AlertParams
import dialog.AppAlertDialog
import dialog.ChoiceItemAdapter
import dialog.ListItemClickListener
import keyframes.FrameDefaults
import keyframes.InvitePrefsListener
import spec.ItemSpec
import state.StateHolder

import android.content.Context
import android.content.DialogInterface
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ListAdapter

import androidx.appcompat.app.AlertController.RecycleListView

import com.google.android.material.bottomsheet.BottomSheetBehavior

import java.util.Arrays

/**
 * Multi-role holder. Depending on the constructor, instance is a LongArray with index as its size,
 * a JSON string with index as the read position, AlertParams with index as the theme, a
 * BottomSheetBehavior, or a map.
 */
class JsonScanner : ViewCommand {
	var instance: Any? = null

	var index = 0

	constructor(index: Int, instance: Any?) {
		this.instance = instance
		this.index = index
	}

	constructor(kind: Int) {
		when (kind) {
			3 -> instance = StateHolder()
			7 -> {
				index = 300
				instance = IntKeyMap()
			}
			else -> instance = LinkedHashSet<Any?>()
		}
	}

	constructor(context: Context?) {
		// The theme is resolved twice: the wrapper gets the second resolution, and index keeps the
		// first, which create() passes to the dialog.
		val theme = AppAlertDialog.resolveDialogTheme(context, 0)
		instance = AlertParams(
			ContextThemeWrapper(
				context,
				AppAlertDialog.resolveDialogTheme(context, theme)
			)
		)
		index = theme
	}

	constructor(param1: Int, param2: Array<ItemSpec?>?) {
		index = param1
		instance = param2
	}

	constructor() {}

	fun add(l: Long) {
		// Duplicates are ignored, so the first index slots stay unique. The check is a linear
		// scan.
		if (!contains(l)) {
			val i = index
			// Grows to at least i + 1, otherwise to double: a full array of 4 becomes 8, and an
			// empty one becomes 1.
			if (i >= (instance as LongArray?)!!.size) {
				instance = Arrays.copyOf(
					(instance as LongArray?)!!,
					Math.max(i + 1, (instance as LongArray?)!!.size * 2))
			}
			(instance as LongArray?)!![i] = l
			if (i >= index) {
				index = i + 1
			}
		}
	}

	override fun perform(view: View?): Boolean {
		(instance as BottomSheetBehavior<*>?)!!.B(index)
		return true
	}

	fun addEntry(f: Float?, i: Int): InvitePrefsListener {
		val entry = InvitePrefsListener(f, FrameDefaults.mode)
		(instance as IntKeyMap).put(i, entry)
		return entry
	}

	operator fun contains(l: Long): Boolean {
		// Only the first index slots count. Later slots are spare capacity.
		for (i in 0 until index) {
			if ((instance as LongArray?)!![i] == l) {
				return true
			}
		}
		return false
	}

	fun create(): AppAlertDialog {
		val alertParams = instance as AlertParams
		val alertDialog = AppAlertDialog(alertParams.context, index)
		val alertController = alertDialog.controller
		if (alertParams.customTitleView != null) {
			alertController.customTitleView = alertParams.customTitleView
		} else {
			if (alertParams.title != null) {
				alertController.title = alertParams.title
				val textView = alertController.titleView
				if (textView != null) {
					textView.setText(alertParams.title)
				}
			}
			if (alertParams.icon != null) {
				alertController.icon = alertParams.icon
				val imageView = alertController.iconView
				if (imageView != null) {
					imageView.setVisibility(View.VISIBLE)
					alertController.iconView.setImageDrawable(alertParams.icon)
				}
			}
		}
		if (alertParams.message != null) {
			alertController.message = alertParams.message
			val textView = alertController.messageView
			if (textView != null) {
				textView.setText(alertParams.message)
			}
		}
		if (alertParams.positiveButtonText != null) {
			alertController.setButton(
				DialogInterface.BUTTON_POSITIVE,
				alertParams.positiveButtonText,
				alertParams.positiveButtonListener
			)
		}
		if (alertParams.negativeButtonText != null) {
			alertController.setButton(
				DialogInterface.BUTTON_NEGATIVE,
				alertParams.negativeButtonText,
				alertParams.negativeButtonListener
			)
		}
		if (alertParams.neutralButtonText != null) {
			alertController.setButton(
				DialogInterface.BUTTON_NEUTRAL,
				alertParams.neutralButtonText,
				alertParams.neutralButtonListener
			)
		}
		if (alertParams.adapter != null) {
			val recycleListView =
				alertParams.inflater.inflate(alertController.listLayout, null as ViewGroup?) as RecycleListView
			val layoutId = if (alertParams.isSingleChoice) {
				alertController.singleChoiceItemLayout
			} else {
				alertController.listItemLayout
			}
			val adapter = alertParams.adapter
			val listAdapter: ListAdapter = if (adapter == null) {
				ChoiceItemAdapter(alertParams.context, layoutId, android.R.id.text1, null)
			} else {
				adapter as ListAdapter
			}
			alertController.adapter = listAdapter
			alertController.checkedItem = alertParams.checkedItem
			if (alertParams.onClickListener != null) {
				recycleListView.setOnItemClickListener(ListItemClickListener(alertParams, alertController))
			}
			if (alertParams.isSingleChoice) {
				recycleListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE)
			}
			alertController.listView = recycleListView
		}
		if (alertParams.view != null) {
			alertController.view = alertParams.view
			alertController.viewSpacingSpecified = false
		}
		alertDialog.setCancelable(alertParams.cancelable)
		if (alertParams.cancelable) {
			alertDialog.setCanceledOnTouchOutside(true)
		}
		alertDialog.setOnCancelListener(null)
		alertDialog.setOnDismissListener(null)
		val onKeyListener =
			alertParams.onKeyListener
		if (onKeyListener != null) {
			alertDialog.setOnKeyListener(onKeyListener)
		}
		return alertDialog
	}

	fun consumeLiteral(s: String): Boolean {
		val json = instance as String
		// Advances only on a full match, so a failed literal leaves index unchanged.
		return if (json.startsWith(s, this.index)) {
			this.index += s.length
			true
		} else {
			false
		}
	}

	fun peekChar(): Char {
		val json = instance as String
		// Returns NUL outside the string. NUL matches no whitespace, digit or delimiter the parser
		// accepts, so every scan loop stops at the end.
		return if (this.index >= 0 && this.index < json.length) {
			json[this.index]
		} else {
			'\u0000'
		}
	}

	fun removeAt(i: Int) {
		// Positions at or past the size are ignored. Later entries shift left by one, and the
		// stale last slot falls outside the size.
		if (i < index) {
			for (i2 in i until index - 1) {
				(instance as LongArray?)!![i2] = (instance as LongArray?)!![i2 + 1]
			}
			index--
		}
	}

	fun skipWhitespace() {
		while (peekChar() in WHITESPACE) {
			this.index++
		}
	}

	fun parseString(): Boolean {
		val json = instance as String
		if (!consumeChar('"')) {
			return false
		}
		while (this.index < json.length) {
			val charAt = json[this.index++]
			if (charAt == '"') {
				return true
			}
			// Raw control characters below space are rejected, because JSON requires them escaped.
			if (charAt < ' ') {
				return false
			} else if (charAt == '\\') {
				if (this.index >= json.length) {
					return false
				}
				val charAt2 = json[this.index++]
				if (charAt2 == '"' ||
					charAt2 == '/' ||
					charAt2 == '\\' ||
					charAt2 == 'b' ||
					charAt2 == 'f' ||
					charAt2 == 'n' ||
					charAt2 == 'r' ||
					charAt2 == 't'
				) {
					continue
				} else if (charAt2 != 'u') {
					return false
				} else {
					for (i in 0..3) {
						if (peekChar() !in HEX_DIGITS) {
							return false
						}
						this.index++
					}
				}
			}
		}
		// Reaching the end without a closing quote fails.
		return false
	}

	fun consumeChar(c: Char): Boolean {
		if (peekChar() == c) {
			this.index++
			return true
		}
		return false
	}

	// Checks that one JSON value starts at the current position; nesting depth is limited.
	fun parseValue(i: Int): Boolean {
		// Once i exceeds MAX_DEPTH, validation fails, which bounds the recursion on deeply nested
		// input.
		if (i > MAX_DEPTH) {
			return false
		}
		skipWhitespace()
		val peekChar = peekChar()
		if (peekChar == '{') {
			this.index++
			skipWhitespace()
			if (consumeChar('}')) {
				return true
			}
			// Keys must be strings. A trailing comma before } fails because parseString then sees
			// }.
			while (parseString()) {
				skipWhitespace()
				if (!consumeChar(':') || !parseValue(i + 1)) {
					return false
				}
				skipWhitespace()
				if (consumeChar('}')) {
					return true
				}
				if (!consumeChar(',')) {
					return false
				}
				skipWhitespace()
			}
			return false
		}
		if (peekChar == '[') {
			this.index++
			skipWhitespace()
			if (consumeChar(']')) {
				return true
			}
			while (true) {
				// A trailing comma before ] fails because parseValue then sees ].
				if (parseValue(i + 1)) {
					skipWhitespace()
					if (consumeChar(']')) {
						break
					}
					if (!consumeChar(',')) {
						return false
					}
					continue
				}
				return false
			}
			return true
		}
		if (peekChar == '"') {
			return parseString()
		}
		// Only the first letter picks the literal, and the rest must match: "tru" fails.
		if (peekChar == 't') {
			return consumeLiteral("true")
		}
		if (peekChar == 'f') {
			return consumeLiteral("false")
		}
		if (peekChar == 'n') {
			return consumeLiteral("null")
		}
		if (peekChar != '-' && (peekChar !in '0'..'9')) {
			return false
		}
		consumeChar('-')
		// After a leading 0 no more integer digits are read. "01" returns true with the 1 left
		// unread, since text after a value is left to the caller.
		if (!consumeChar('0')) {
			if (peekChar() !in '1'..'9') {
				return false
			}
			while (peekChar() in '0'..'9') {
				this.index++
			}
		}
		// A fraction needs at least one digit: "1." fails.
		if (consumeChar('.')) {
			if (peekChar() !in '0'..'9') {
				return false
			}
			while (peekChar() in '0'..'9') {
				this.index++
			}
		}
		if (!consumeChar('e') && !consumeChar('E')) {
			return true
		}
		// The exponent sign is optional, but a digit must follow: "1e" fails, "1e+5" passes.
		if (!consumeChar('+')) {
			consumeChar('-')
		}
		if (peekChar() !in '0'..'9') {
			return false
		}
		while (peekChar() in '0'..'9') {
			this.index++
		}
		return true
	}

	companion object {
		private const val MAX_DEPTH = 64

		private const val WHITESPACE = " \t\r\n"

		private const val HEX_DIGITS = "0123456789abcdefABCDEF"
	}
}
