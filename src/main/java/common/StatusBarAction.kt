package common

/** What a gesture does to the status bar. */
enum class StatusBarAction { HIDE_STATUS_BAR, PEEK_STATUS_BAR }
