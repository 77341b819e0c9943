package dralalio.launcher.scrollbar

object ScrollbarStyle {
    /** The section of items listed under no letter. */
    fun createDefault(): Category = ScrollbarPosition("")
}
