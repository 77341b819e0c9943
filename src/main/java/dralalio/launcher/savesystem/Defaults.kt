package dralalio.launcher.savesystem

/** The settings' values before the user picks one. */
object Defaults {
    object Fonts {
        /** The default font (CustomFontController's FONT_TYPE_DEFAULT). */
        fun defaultFontType(): Int = 2
    }
}
