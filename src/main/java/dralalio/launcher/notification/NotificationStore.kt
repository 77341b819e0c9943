package dralalio.launcher.notification

import app.purchase.ShortcutFactory

/** The active notifications that give dots, grouped by app. */
class NotificationStore {
    private val states = LinkedHashMap<ShortcutFactory, State>()
    private var listener: Listener? = null

    /** One app's notifications. */
    class State {
        internal val items = LinkedHashSet<ActionCollector>()

        fun items(): Collection<ActionCollector> = items
    }

    interface Listener {
        /** All dots changed at once (the store was cleared). */
        fun onStateChanged() {}
    }

    fun setCallback(listener: Listener?) {
        this.listener = listener
    }

    /** Looked up by value: the caller may reuse its key object. */
    fun getState(key: ShortcutFactory): State? = states[key]

    fun items(): Iterable<State> = states.values.toList()

    /** Adds the item, or replaces the one with the same notification key. */
    fun addItem(item: ActionCollector) {
        val state = states.getOrPut(item.storeKey()) { State() }
        state.items.remove(item)
        state.items.add(item)
    }

    fun removeItem(item: ActionCollector) {
        val key = item.storeKey()
        val state = states[key] ?: return
        state.items.remove(item)
        if (state.items.isEmpty()) states.remove(key)
    }

    fun clear() {
        states.clear()
        listener?.onStateChanged()
    }
}
