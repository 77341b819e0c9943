package app.purchase

/**
 * What failed when a purchase was verified (PVException.errorType).
 */
enum class ErrorType {
    CONNECTION,
    SERVER,
    INVALID
}
