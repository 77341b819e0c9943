package app.purchase

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.purchase.ui.PurchaseProActivity

/** A banner of the purchase screen: the [index]th child of its banner list. */
abstract class BaseBanner(protected val activity: PurchaseProActivity, index: Int) {
    val rootView: View = activity.findViewById<ViewGroup>(R.id.purchase_banners).getChildAt(index)
    val primaryButton: TextView = rootView.findViewById(R.id.banner_primary_button)

    abstract fun updatePromotion()
}
