package app.purchase

/** The kinds of tip the home screen shows. */
enum class TipType { MOST_USED_EXPLANATION }

/** Decides whether its tips show and builds their home entries. */
interface TipSource {
    fun createTipHsi(params: TipHsi.Params): TipHsi

    fun shouldShowTip(explanationId: TipType): Boolean
}

/** A tip that shows: its type and the source that builds it. */
class TipInfo(private val type: TipType, private val source: TipSource) {
    fun getType() = type

    fun getSource() = source
}

/** The tips shown, one per type; the home screen is told of each that comes or goes. */
class TipManager {
    interface Listener {
        fun onTipAdded(item: TipInfo)

        fun onTipRemoved(item: TipInfo)
    }

    private val tips = ArrayList<TipInfo>()
    private var listener: Listener? = null

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun getTips(): Collection<TipInfo> = tips

    /** Asks [source] again whether the tip of [type] shows, and adds or drops it. */
    fun requestTip(type: TipType, source: TipSource) {
        val tip = tips.find { it.getType() == type }
        val show = source.shouldShowTip(type)
        if (show && tip == null) {
            val added = TipInfo(type, source)
            tips += added
            listener?.onTipAdded(added)
        } else if (!show && tip != null) {
            tips -= tip
            listener?.onTipRemoved(tip)
        }
    }
}
