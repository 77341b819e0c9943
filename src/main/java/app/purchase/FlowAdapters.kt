package app.purchase

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

// Each function hides the given object behind a read-only wrapper.
internal fun <T> readonlySource(source: MutableSharedFlow<T>): SharedFlow<T> = ReadonlySource(source)

internal fun <T> readonlyStore(store: MutableStateFlow<T>): StateFlow<T> = ReadonlyStore(store)
