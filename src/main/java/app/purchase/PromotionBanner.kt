/*
 * Fills a purchase banner. updatePromotion sets the renewal and cancel text, shows or hides a
 * special-offer block with a countdown, and builds two price labels through formatPrice that it
 * hands to the subclass's showButtons. formatPrice joins a title with a price-per-period line and
 * shrinks that line to 6/7 of the text size.
 */
package app.purchase

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.notification.TimeUntilText
import dralalio.launcher.purchase.ui.PurchaseProActivity
import com.android.billingclient.api.SkuDetails

abstract class PromotionBanner(
    activity: PurchaseProActivity,
    index: Int
) : BaseBanner(activity, index){

    /**
     * The title and subtitle views are looked up inside this layout, so it must contain both ids.
     */
    private val promotionLayout = rootView.findViewById<ViewGroup>(R.id.promotion_layout)

    private val titleView = promotionLayout.findViewById<TextView>(R.id.promotion_title)
    private val subtitleView = promotionLayout.findViewById<TextView>(R.id.promotion_subtitle)

    companion object {
        fun formatPrice(context: Context,
                        detailsTitle: String,
                        skuDetails: SkuDetails?,
                        shortenPeriod: Boolean,
                        freeTrial: Boolean)
                : CharSequence {
            // Without SKU details the title is returned alone, with no price line.
            if (skuDetails == null) return detailsTitle
            val periodLabel =
                context.getString(
                    if (shortenPeriod) R.string.sub_button_period
                    else R.string.iap_button_period)
            val price = context.getString(R.string.concatenation_slash,
                skuDetails.price,
                periodLabel
            )
            val priceSmaller = if (freeTrial) {
                // The free-trial wording is only allowed with the short period label. Passing
                // freeTrial true with shortenPeriod false throws IllegalStateException. The
                // subscription call in updatePromotion always passes shortenPeriod true.
                check(shortenPeriod)
                context.getString(R.string.sub_button_price_free_trial, price)
            } else {
                price
            }
            // The span covers priceSmaller as found inside the joined text; if it cannot be found,
            // the text is returned unstyled.
            return applyRelativeSize(
                context.getString(
                    R.string.concatenation_newline,
                    detailsTitle,
                    priceSmaller
                ),
                priceSmaller
            )
        }

        // Shrinks the first occurrence of substring within text
        private fun applyRelativeSize(text: String, substring: String): CharSequence {
            // indexOf finds the first occurrence, so a title that itself contains the price string
            // would receive the span instead of the price line.
            val start = text.indexOf(substring)
            if (start < 0) return text

            return SpannableStringBuilder(text).apply {
                // 6/7 renders the range at about 86% of the surrounding size. INCLUSIVE_EXCLUSIVE
                // extends the span to text inserted at its start but not at its end.
                setSpan(
                    RelativeSizeSpan(6.0f / 7.0f),
                    start,
                    start + substring.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
        }
    }

    /**
     * Receives the one-time purchase label first and the subscription label second.
     */
    abstract fun showButtons(primaryText: CharSequence, secondaryText: CharSequence)

    override fun updatePromotion() {
        primaryButton.visibility = View.VISIBLE

        primaryButton.text = activity.getString(R.string.concatenation_dot,
            activity.getString(R.string.sub_button_renewal_automatic),
            activity.getString(R.string.sub_button_cancel))

        val purchaseHelper = activity.getPurchaseHelper()
        // SKU details are read only when a free trial is available, on tablets or on large
        // screens. Otherwise freeTrialPeriod is null and the plain sub_button title is chosen.
        val showFreeTrialPeriod = purchaseHelper.isSubFreeTrialAvailable() || DeviceInfo.isTablet()
        val skuDetails = if (showFreeTrialPeriod || DeviceInfo.isLargeScreen())
            activity.getSkuDetails() else null

        val freeTrialPeriod = skuDetails?.freeTrialPeriod
        // Only the "P1W" and "P4W2D" periods switch the subscription price to the free-trial
        // wording.
        val hasFreeTrialPeriod = freeTrialPeriod == "P1W" || freeTrialPeriod == "P4W2D"

        val purchaseDetailsText = activity.getString(R.string.iap_button)

        // Maps the trial period, an ISO 8601 duration string, to a button title; any other value,
        // including null, falls back to sub_button.
        val subscribeDetailsText = activity.getString(
            when (freeTrialPeriod) {
                "P1W" -> R.string.sub_button_free_week
                "P4W2D" -> R.string.sub_button_free_month
                "P8W5D" -> R.string.sub_button_free_two_months
                else -> R.string.sub_button
            })

        val billingManager = purchaseHelper.getBillingManager()
        val specialOfferAvailable = billingManager.config.isActive && billingManager.isPromoAvailable
        // The offer block shows when the config is active and a promo is available, or in night
        // mode regardless of promo state.
        if (specialOfferAvailable || DeviceInfo.isNightMode()) {
            promotionLayout.visibility = View.VISIBLE

            val specialOffer = activity.getString(R.string.concatenation_dot,
                activity.getString(R.string.purchase_special_offer),
                activity.getString(R.string.sub_button_free_two_months_long))
            titleView.text = specialOffer

            val endTime = TimeUntilText(activity, billingManager.promo.endTime)
            subtitleView.text = activity.getString(R.string.second_anniversary_special_time_until, endTime.text)
        } else {
            promotionLayout.visibility = View.GONE
        }

        val productDetails = activity.getTrialSku()
        // The subscription label fetches SKU details again, independent of the gated skuDetails
        // above, while the purchase label uses the trial SKU.
        showButtons(
            formatPrice(activity, purchaseDetailsText, productDetails,
                shortenPeriod = false, freeTrial = false),
            formatPrice(activity, subscribeDetailsText, activity.getSkuDetails(),
                shortenPeriod = true, freeTrial = hasFreeTrialPeriod)
        )
    }
}
