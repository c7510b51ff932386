package app.reactive

/**
 * A type of [Observable] which allows for publishing of data to its subscribers (i.e. notify of any state
 * changes).
 */
interface Subject<T>: Observable<T> {
    /**
     * Delivers the item to every current subscriber.
     */
    fun publish(item: T)
}
