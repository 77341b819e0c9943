/*
 * Inflates the badged home tile layout into the given group without attaching it, passes the view
 * to BaseTile, and exposes its badge image.
 */
package app.purchase

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import dralalio.launcher.R
import dralalio.launcher.core.AppContainer

open class BadgedTile(
    appContainer: AppContainer,
    item: TileModel,
    group: ViewGroup,
) : BaseTile(
        appContainer,
        item,
        LayoutInflater.from(group.context).inflate(R.layout.home_tile_badged, group, false),
    ) {
    val badge: ImageView = view.findViewById(R.id.badge)
}
