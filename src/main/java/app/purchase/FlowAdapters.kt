package app.purchase

// Each function hides the given object behind a read-only wrapper.
internal fun readonlySource(source: MutableSource): Source = ReadonlySource(source)

internal fun readonlyStore(store: MutableStore): Store = ReadonlyStore(store)
