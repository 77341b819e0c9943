package dralalio.launcher.core

/** The optional parts of the app and whether this build has them. */
class Features {
    private val weather = Feature(true)

    fun weather() = weather

    class Feature(private val available: Boolean) {
        fun isAvailable() = available
    }
}
