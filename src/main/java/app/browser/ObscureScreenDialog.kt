package app.browser

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import app.R

class ObscureScreenDialog : DialogFragment() {

    /**
     * Set just before showing and called from onAttach.
     */
    var onShown: ((() -> Unit)?) = null

    /**
     * Shows the dialog unless it is already added; the callback runs once the dialog is attached,
     * or right away if it already was.
     */
    companion object {
        /**
         * Looks the dialog up by its fragment tag, so an instance restored by the fragment manager
         * is reused.
         */
        fun findDialog(activity: AppCompatActivity) =
            activity.supportFragmentManager.fragments.find {
                it.tag =="obscure_screen_dialog"
            } as? ObscureScreenDialog

        /**
         * Synchronized on the companion so that two concurrent calls see the same existing dialog.
         */
        @Synchronized
        fun show(activity: AppCompatActivity, onAttached: ((dialog: ObscureScreenDialog) -> Unit)) {
            val existing = findDialog(activity)
            val dialog = existing ?: ObscureScreenDialog()
            // Only a dialog that is not yet added gets a new onShown hook; for an added dialog the
            // callback runs immediately.
            if (!dialog.isAdded)
            {
                dialog.onShown = {
                    onAttached(dialog)
                }
                /**
                 * [onShown] is invoked from [onAttach], once the dialog is attached.
                 */
                dialog.showNow(activity.supportFragmentManager, "obscure_screen_dialog")
            }
            else
                onAttached(dialog)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The callback runs at every attach, including after re-attachment.
        onShown?.invoke()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applies the dialog's own theme before any view is created.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.obscure_screen_dialog)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Ends the cover's part in an unlock: the attach hook is dropped, and when the app is
     * [unlocked] the cover is taken away ([allowStateLoss]: even after the activity saved its state).
     */
    fun complete(unlocked: Boolean, allowStateLoss: Boolean) {
        onShown = null
        if (unlocked && isAdded) {
            if (allowStateLoss) dismissAllowingStateLoss() else if (!isStateSaved) dismiss()
        }
    }

    /**
     * Whether a dialog may still be shown over the cover: it is on screen, not being removed, and
     * its activity has not saved its state.
     */
    fun isSafeToShow(): Boolean = isAdded && !isRemoving && !isStateSaved

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Reuses the splash layout but hides its busy indicator, so the screen is covered without
        // showing progress.
        val v = inflater.inflate(R.layout.splash, container, false)
        v.findViewById<View>(R.id.splashBusyBox)?.let {
            it.visibility = View.GONE
        }
        return v
    }
}
