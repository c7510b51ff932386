package app.state

import androidx.databinding.BaseObservable
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property whose changes (raised only if a new value is assigned) are reported through
 * [BaseObservable.notifyPropertyChanged] on the owning object, and are optionally delivered
 * directly to an [onChanged] callback.
 */
class ObservableProperty<P>(
    private val propertyKey: Int,
    private var value: P,
    private val onChanged: ((value: Pair<P, P>) -> Unit)?
) : ReadWriteProperty<BaseObservable, P> {

    /**
     * To support using the "by" keyword in Kotlin to abbreviate property declarations, e.g. :
     *
     * ```var myProp by ObservableProperty(...)```
     */
    override fun getValue(thisRef: BaseObservable, property: KProperty<*>) = value

    /**
     * Assigning a 'new' value triggers [BaseObservable.notifyPropertyChanged] on the owner with this
     * property's key.
     */
    override fun setValue(thisRef: BaseObservable, property: KProperty<*>, value: P) {
        // Equality uses equals(), so assigning an equal value raises no notification and skips the
        // callback.
        if (this.value != value) {
            val old = this.value
            this.value = value
            // The new value is stored before notifying, so any listener that reads the property
            // back sees the updated value.
            thisRef.notifyPropertyChanged(propertyKey)
            /**
             * Also hands the (old, new) pair to the optional callback.
             */
            onChanged?.invoke(old to value)
        }
    }
}
