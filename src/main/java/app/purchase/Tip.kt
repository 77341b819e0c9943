package app.purchase

import android.view.View
import dralalio.launcher.core.AppContainer

/** The home screen's tips. */
enum class SkuTypes { DEFAULT_LAUNCHER, UPDATE_LAUNCHER, CHANGELOG }

/** The kinds of tip the home screen's own list shows. */
enum class TipType { MOST_USED_EXPLANATION }

/**
 * Decides whether its tips show and builds them: the update tips for the tip registry
 * (isTipVisible, createTip), the home screen's tips as its list entries (shouldShowTip,
 * createTipHsi). A source gives the kind it has; the other kind never shows.
 */
interface TipSource {
    fun isTipVisible(type: SkuTypes): Boolean = false
    fun createTip(params: Tip.Params): Tip = throw UnsupportedOperationException()
    fun onUpdateChanged() {}

    fun createTipHsi(params: TipHsi.Params): TipHsi = throw UnsupportedOperationException()

    fun shouldShowTip(explanationId: TipType): Boolean = false
}

/** A tip: its texts, icon and the action its button runs. */
class Tip(
    val params: Params,
    val title: Int = 0,
    val titleText: CharSequence? = null,
    val positive: Int = 0,
    val icon: Int,
    val callback: (Tip, View?) -> Unit
) {
    val type get() = params.request.type
    val source get() = params.request.source

    class Request(val type: SkuTypes, val source: TipSource)
    class Params(val request: Request, val appContainer: AppContainer)
}

/** The tips shown, one per type; the listener (the home screen) is told of each that comes (true) or goes. */
class TipRegistry(private val container: AppContainer) {
    private val shown = mutableListOf<Tip>()
    val tips: List<Tip> get() = shown
    var listener: ((Tip, Boolean) -> Unit)? = null

    /** Asks [source] again whether the tip of [type] shows, and adds or drops it. */
    fun refresh(type: SkuTypes, source: TipSource) {
        val tip = shown.firstOrNull { it.type == type }
        val visible = source.isTipVisible(type)
        if (visible && tip == null) source.createTip(Tip.Params(Tip.Request(type, source), container)).let {
            shown += it
            listener?.invoke(it, true)
        }
        if (!visible && tip != null) {
            shown -= tip
            listener?.invoke(tip, false)
        }
    }
}

/** A home tip that shows: its type and the source that builds its entry. */
class TipInfo(private val type: TipType, private val source: TipSource) {
    fun getType() = type

    fun getSource() = source
}

/** The home screen's tips, one per type; the home screen is told of each that comes or goes. */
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
