/*
 * Builds the SDK's alert dialogs from int arguments kept in the fragment's Bundle. Each subclass's
 * newInstance goes through withArguments, which sets the listener and stores each key/int pair.
 * onCreateDialog then reads these pairs through builder() and adds the buttons. DialogUtils shows
 * a dialog under its dialogTag as the fragment tag.
 */
package com.rentetor.bil_lib

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/**
 * A dialog of the SDK's screens: title, message and buttons from string resources (0: none), in the given theme,
 * answering its listener with itself, so that its tag tells it apart.
 */
abstract class BPBaseDialog : DialogFragment() {
    /**
     * Stays null until setDialogTag or withTag is called. An untagged dialog is shown with no
     * fragment tag.
     */
    var dialogTag: Int? = null
        private set
    protected var listener: IDialogListener? = null

    fun setDialogTag(tag: Int) {
        dialogTag = tag
    }

    /**
     * A chainable form of setDialogTag that returns this same dialog.
     */
    fun withTag(tag: Int): BPBaseDialog = apply { dialogTag = tag }

    protected fun builder(): AlertDialog.Builder {
        val args = requireArguments()
        // A missing THEME reads as 0, which AlertDialog.Builder takes as the context's default
        // alert dialog theme. BPProgressDialog relies on this.
        val builder = AlertDialog.Builder(requireContext(), args.getInt(THEME))
        // getInt gives 0 for an absent key, so an unset title or message is left off.
        if (args.getInt(TITLE) != 0) builder.setTitle(args.getInt(TITLE))
        if (args.getInt(MESSAGE) != 0) builder.setMessage(args.getInt(MESSAGE))
        return builder
    }

    companion object {
        const val TITLE = "title"
        const val MESSAGE = "message"
        const val POSITIVE = "positive"
        const val NEGATIVE = "negative"
        const val THEME = "theme"

        /**
         * An extension returning T, so each newInstance gets its own subclass back. A key given
         * twice keeps its last value.
         */
        internal fun <T : BPBaseDialog> T.withArguments(listener: IDialogListener?, vararg values: Pair<String, Int>): T = apply {
            this.listener = listener
            arguments = Bundle().apply { values.forEach { (key, value) -> putInt(key, value) } }
        }
    }
}

/** A message with one button. */
class SimpleDialog : BPBaseDialog() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        builder().setPositiveButton(requireArguments().getInt(POSITIVE)) { _, _ -> listener?.onPositiveClick(this, null) }.create()

    companion object {
        fun newInstance(title: Int, message: Int, positive: Int, theme: Int): SimpleDialog =
            newInstance(title, message, positive, null, theme)

        fun newInstance(title: Int, message: Int, positive: Int, listener: IDialogListener?, theme: Int): SimpleDialog =
            SimpleDialog().withArguments(listener, TITLE to title, MESSAGE to message, POSITIVE to positive, THEME to theme)
    }
}

/** A question with a yes and a no button. */
class YesNoDialog : BPBaseDialog() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = builder()
        .setPositiveButton(requireArguments().getInt(POSITIVE)) { _, _ -> listener?.onPositiveClick(this, null) }
        .setNegativeButton(requireArguments().getInt(NEGATIVE)) { _, _ -> listener?.onNegativeClick(this, null) }
        .create()

    companion object {
        fun newInstance(title: Int, message: Int, listener: IDialogListener?, positive: Int, negative: Int, theme: Int): YesNoDialog =
            YesNoDialog().withArguments(listener, TITLE to title, MESSAGE to message, POSITIVE to positive, NEGATIVE to negative, THEME to theme)
    }
}

/** A message shown while the SDK works; the screen dismisses it. */
class BPProgressDialog : BPBaseDialog() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The builder adds no button, so with this setting back presses and outside taps do not
        // close the dialog.
        isCancelable = false
        return builder().create()
    }

    companion object {
        fun newInstance(message: Int): BPProgressDialog = BPProgressDialog().withArguments(null, MESSAGE to message)
    }
}

object DialogUtils {
    fun showDialog(fragmentManager: FragmentManager, dialog: DialogFragment?) {
        // A null dialog shows nothing. A dialog that is not a BPBaseDialog, or one without a tag,
        // is shown with a null tag.
        dialog?.show(fragmentManager, (dialog as? BPBaseDialog)?.dialogTag?.toString())
    }
}
