/*
 * Wraps a view predicate so it can be invoked directly as a function.
 */
package app.view.filter

import android.view.View

class ViewFilter(private val predicate: (View) -> Boolean): (View) -> Boolean by predicate
