package app.reactive

/**
 * An [Observable] which, upon publication of a data item or addition of a subscriber, guarantees the
 * transmission of its most recent value (if any) to the subscribers.
 */
class StateSubject<T>: Subject<T> {

    /**
     * Null means nothing was published yet, so a published null value is never replayed.
     */
    private var value: T? = null

    /**
     * Delivers published items to the registered callbacks.
     */
    private val source = CallbackSubject<T>()

    override fun publish(item: T) {
        // Locking here and in addObserver prevents a new observer from missing an item or
        // receiving it twice.
        synchronized(this) {
            value = item
            source.publish(item)
        }
    }

    /**
     * First sends the current [value] (if set) to the callback, then completes the registration operation.
     */
    override fun addObserver(callback: (T) -> Unit) {
        synchronized(this) {
            // The current value is replayed before registration, so the new observer gets it
            // exactly once.
            value?.let { callback(it) }
            source.addObserver(callback)
        }
    }

    override fun removeObserver(callback: (T) -> Unit) {
        // Not locked on this object; it relies only on the inner subject's own lock.
        source.removeObserver(callback)
    }
}
