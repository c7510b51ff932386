package app.browser

import androidx.lifecycle.ViewModel

/**
 * Being a ViewModel, the stored position outlives configuration changes of its owner.
 */
class ScrollPosition : ViewModel() {
    /**
     * Vertical scroll position of the observed view.
     */
    var scrollY: Int = 0
}
