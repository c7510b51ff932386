package app.reactive

/**
 * A data stream which provides callback functionality ([removeObserver], [addObserver]) to subscribers such that they
 * are notified of any state changes.
 */
interface Observable<T> {
    /**
     * Removal must pass the same function instance that was added.
     */
    fun removeObserver(callback: ((item: T) -> Unit))
    fun addObserver(callback: ((item: T) -> Unit))
}
