package dralalio.launcher.dialog

/** Run once when a dialog is dismissed. */
fun interface DismissAction {
    fun onDismiss()
}
