/*
 * Delivers each value set through setPendingValue once, by wrapping every observer in a
 * PendingObserver that consumes a shared pending flag. After delivery the value is reset to null,
 * which reaches the wrappers again but is skipped because the flag is already clear. Wrappers from
 * observeForever are kept so removeObserver can find them by the observer the caller passed in.
 */
package dralalio.launcher.util

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import java.util.concurrent.atomic.AtomicBoolean

/**
 * A lifecycle-aware observable that only calls its observers if there's an explicit call to setPendingValue().
 *
 * Note that only one observer is going to be notified of changes.
 */
open class SingleEventLiveData<T> : MutableLiveData<T>() {

    private val wrappers = ArrayList<PendingObserver>(2)

    private val pending = AtomicBoolean(false)

    override fun observeForever(observer: Observer<in T>) {
        hasActiveObservers()
        val wrapper = PendingObserver(observer)
        super.observeForever(wrapper)
        wrappers.add(wrapper)
    }

    fun setPendingValue(value: T) {
        pending.set(true)
        setValue(value)
    }

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        hasActiveObservers()
        super.observe(owner, PendingObserver(observer))
    }

    /**
     * A wrapper passed directly is removed as is; otherwise only wrappers from observeForever can
     * be matched, since observe does not record its wrappers.
     */
    override fun removeObserver(observer: Observer<in T>) {
        if (observer is PendingObserver) {
            super.removeObserver(observer)
            return
        }

        val matches = ArrayList<PendingObserver>()
        for (wrapper in wrappers) {
            if (wrapper.observer == observer) {
                matches.add(wrapper)
            }
        }
        if (matches.isNotEmpty()) {
            wrappers.removeAll(matches)
            for (wrapper in matches) {
                super.removeObserver(wrapper)
            }
        }
    }

    inner class PendingObserver(
            val observer: Observer<in T>
    ) : Observer<T> {

        override fun onChanged(value: T) {
            // The atomic swap lets the first wrapper notified claim the value, and any other
            // wrapper sees false and skips it.
            if (pending.compareAndSet(true, false)) {
                value?.let {
                    observer.onChanged(it)
                }
                // Resetting to null dispatches once more, but the flag is already false, so
                // nothing is forwarded.
                setValue(null)
            }
        }
    }
}
