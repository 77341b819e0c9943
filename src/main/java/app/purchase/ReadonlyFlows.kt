package app.purchase

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/** Reads through to a shared flow; not a MutableSharedFlow, so it can't be cast back to emit. */
internal class ReadonlySource<T>(source: SharedFlow<T>) : SharedFlow<T> by source

/** Reads through to a state flow; not a MutableStateFlow, so its value can't be set. */
internal class ReadonlyStore<T>(store: StateFlow<T>) : StateFlow<T> by store
