package app.reactive

/**
 * A [Subject] using callbacks as its means of functionality, keeping them in a set in registration order.
 */
class CallbackSubject<T>: Subject<T> {

    /**
     * A set means registering the same function instance twice still delivers each item only once.
     */
    private val callbacks = mutableSetOf<((item: T) -> Unit)>()

    /**
     * Calls every registered callback synchronously, while holding the lock on [callbacks].
     */
    override fun publish(item: T) {
        // Holding the lock during delivery means callbacks run one publish at a time and add or
        // remove calls wait until delivery ends. A callback that adds or removes one itself
        // changes the set, not the copy being delivered to.
        synchronized(callbacks) {
            for (cb in callbacks.toList())
                cb(item)
        }
    }

    override fun addObserver(callback: ((item: T) -> Unit)) {
        synchronized(callbacks) {
            callbacks.add(callback)
        }
    }

    override fun removeObserver(callback: ((item: T) -> Unit)) {
        synchronized(callbacks) {
            callbacks.remove(callback)
        }
    }
}
