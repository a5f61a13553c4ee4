/*
 * Asks whether to unlock a locked entry through an ad. The positive button calls
 * ModActivity.showAd with the entry's index, and the negative button dismisses the dialog. The
 * index is kept in the arguments, not in a field, so a recreated dialog still has it.
 */
package app.mod.ui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import org.minecraftmods.modaddo.ModActivity
import org.minecraftmods.modaddo.R

class RewardedDialogFragment() : DialogFragment() {
    // Kept in the arguments, so the system can recreate the dialog with its no-argument constructor.
    constructor(modIndex: Int) : this() {
        arguments = Bundle().apply { putInt(modIndexArg, modIndex) }
    }
    /**
     * Read from the arguments on each access. It throws IllegalStateException if arguments were
     * never set, and returns 0 if the key is absent.
     */
    private val modIndex get() = requireArguments().getInt(modIndexArg)
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(activity as Context)
            .setMessage(R.string.message_rewarded)
            .setPositiveButton(R.string.message_okay) { _, _ ->
                ModActivity.showAd(activity as FragmentActivity, modIndex)
            }
            .setNegativeButton(R.string.message_not_now) { _, _ ->
                dismiss()
            }
            .create()
    }
    companion object {
        /**
         * This key has the same text as the one in ModDetailFragment but is a separate constant.
         */
        private const val modIndexArg = "arg mod index"
    }
}
