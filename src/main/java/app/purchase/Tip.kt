package app.purchase

import android.view.View
import dralalio.launcher.core.AppContainer

/** The home screen's tips. */
enum class SkuTypes { DEFAULT_LAUNCHER, UPDATE_LAUNCHER, CHANGELOG }

/** Decides whether its tips show and builds them. */
interface TipSource {
    fun isTipVisible(type: SkuTypes): Boolean
    fun createTip(params: Tip.Params): Tip
    fun onUpdateChanged() {}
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

/** The tips shown, one per type. */
class TipRegistry(private val container: AppContainer) {
    private val shown = mutableListOf<Tip>()
    val tips: List<Tip> get() = shown

    /** Asks [source] again whether the tip of [type] shows, and adds or drops it. */
    fun refresh(type: SkuTypes, source: TipSource) {
        val tip = shown.firstOrNull { it.type == type }
        val visible = source.isTipVisible(type)
        if (visible && tip == null) shown += source.createTip(Tip.Params(Tip.Request(type, source), container))
        if (!visible && tip != null) shown -= tip
    }
}
