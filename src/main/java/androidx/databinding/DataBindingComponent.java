package androidx.databinding;

/**
 * Written by hand in place of the interface the data-binding compiler generates for an app (the
 * runtime's DataBindingUtil and ViewDataBinding refer to it). It would hold a getter for each
 * class with instance binding adapters; the app has none, so it is empty.
 */
public interface DataBindingComponent {
}
