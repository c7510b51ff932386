/*
 * Copies the observed view's vertical scroll offset into a ScrollPosition model on every scroll
 * change.
 */
package app.state.scroll

import android.view.View
import android.view.ViewTreeObserver
import app.browser.ScrollPosition

class ScrollChangedListener(
    private val model: ScrollPosition,
    private val view: View
) : ViewTreeObserver.OnScrollChangedListener {
    override fun onScrollChanged() {
        model.scrollY = view.scrollY
    }
}
