/*
 * Keeps one untyped instance and an int index, and each method that reads instance casts it to its
 * role's type. A method therefore works only on an object built by the matching constructor, and a
 * mismatched or missing instance makes the cast throw. In the long-array role, index counts the
 * used slots at the front of the array, and add and removeAt keep those slots packed. In the
 * dialog role, index holds the theme that create passes to the dialog.
 */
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
 * AlertParams with index as the theme, a BottomSheetBehavior, or a map. The JSON-string role
 * (strict JSON check) is app.ui.JsonScanner in the build.
 */
class JsonScanner : ViewCommand {
	var instance: Any? = null

	var index = 0

	constructor(index: Int, instance: Any?) {
		this.instance = instance
		this.index = index
	}

	constructor(kind: Int) {
		// Any kind other than 3 or 7 gives an empty LinkedHashSet. Only kind 7 sets index, to 300,
		// alongside the IntKeyMap that addEntry needs.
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
		// The theme resolved from 0 goes to index for create and is resolved again for the wrapped
		// context.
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

	/**
	 * Appends l only when it is absent, growing a full array to max(count + 1, twice its size).
	 * For example, count 4 in a 4-slot array grows it to 8 slots, and an empty 0-slot array grows
	 * to 1.
	 */
	fun add(l: Long) {
		if (!contains(l)) {
			val i = index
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

	/**
	 * Hands index to the BottomSheetBehavior held in instance and always reports the command as
	 * handled.
	 */
	override fun perform(view: View?): Boolean {
		(instance as BottomSheetBehavior<*>?)!!.B(index)
		return true
	}

	fun addEntry(f: Float?, i: Int): InvitePrefsListener {
		val entry = InvitePrefsListener(f, FrameDefaults.mode)
		(instance as IntKeyMap).put(i, entry)
		return entry
	}

	/**
	 * Scans only the first index slots, so values that removeAt leaves past the count are ignored.
	 */
	operator fun contains(l: Long): Boolean {
		for (i in 0 until index) {
			if ((instance as LongArray?)!![i] == l) {
				return true
			}
		}
		return false
	}

	/**
	 * Each AlertParams field is copied to the new dialog's controller only when it is set, so
	 * unset fields keep whatever the controller already has.
	 */
	fun create(): AppAlertDialog {
		val alertParams = instance as AlertParams
		val alertDialog = AppAlertDialog(alertParams.context, index)
		val alertController = alertDialog.controller
		// A custom title view replaces both the title and the icon.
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
		// List setup runs only when an adapter was supplied.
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
		// Cancel and dismiss listeners are cleared rather than copied from the params; only the
		// key listener is carried over.
		alertDialog.setOnCancelListener(null)
		alertDialog.setOnDismissListener(null)
		val onKeyListener =
			alertParams.onKeyListener
		if (onKeyListener != null) {
			alertDialog.setOnKeyListener(onKeyListener)
		}
		return alertDialog
	}

	/**
	 * Shifts later values one slot left and lowers the count. For example, removing at 1 from a,
	 * b, c leaves a, c and count 2. An i at or past the count is ignored.
	 */
	fun removeAt(i: Int) {
		if (i < index) {
			for (i2 in i until index - 1) {
				(instance as LongArray?)!![i2] = (instance as LongArray?)!![i2 + 1]
			}
			index--
		}
	}

}
