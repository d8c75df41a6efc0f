/*
 * Drives a settings screen: it reflects login and subscription flags in the layout, wires each row
 * to navigation, info dialogs or purchases, and runs Google Play Billing subscription purchases.
 * The billing client is built when the view is created and connects asynchronously. Each purchase
 * dialog is built only after a SKU query returns, and the query's listener stores the dialog back
 * on the fragment so later taps just show it again. A price button launches the billing flow, and
 * the result comes back through onPurchasesUpdated, which acknowledges new purchases. A successful
 * acknowledgement sets the app-wide subscription flags and restarts MainActivity.
 */
package unnamed

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.rennelin.android.App
import com.rennelin.android.R
import com.rennelin.android.activities.LoginWithFaceBookActivity
import com.rennelin.android.activities.MainActivity
import com.rennelin.android.activities.WhoViewActvity
import com.rennelin.android.common.RennelinBoldTextView
import com.rennelin.android.common.Util

/**
 * The fragment is its own PurchasesUpdatedListener and AcknowledgePurchaseResponseListener, so the
 * billing client built here reports purchases and acknowledgements straight back to this instance.
 */
class SettingsFragment : Fragment(), PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {

    /**
     * Read by the show*Dialog methods and by the nested SKU listeners, so setupBillingClient must
     * have run first; onCreateView takes care of that.
     */
    private lateinit var billingClient: BillingClient
    /**
     * Each dialog stays null until its SKU query returns a non-empty list. After that, the
     * matching show*Dialog method reuses it instead of querying again.
     */
    private var monthlyDialog: Dialog? = null
    private var whoViewDialog: Dialog? = null
    private var yearlyDialog: Dialog? = null
    /**
     * Checked in onCreateView before building and connecting the billing client.
     */
    private var billingSetUp = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_settings, container, false)
        // The client is created before the view is returned, so it exists by the time
        // updateSettingsUi attaches click handlers that reach it.
        if (!billingSetUp) setupBillingClient()
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // updateSettingsUi looks rows up through requireView, so it has to run here, once the view
        // exists, rather than inside onCreateView.
        updateSettingsUi()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun setupBillingClient() {
        // activity!! throws if the fragment is detached. enablePendingPurchases lets PENDING
        // purchases reach onPurchasesUpdated, where handlePurchase shows a toast for them.
        billingClient = BillingClient.newBuilder(activity!!).setListener(this).enablePendingPurchases().build()
        // The connection completes asynchronously. Until it does, isReady is false, and a first
        // tap on any purchase row returns silently.
        billingClient.startConnection(BillingSetupListener())
    }

    /**
     * Both purchase rows end here, opening the monthly and weekly offer.
     */
    private fun startMonthlyPurchase() {
        showMonthlyDialog()
    }

    // Relaunches MainActivity in a fresh task once a purchase is acknowledged
    private fun restartMainActivity() {
        // These flags are global and read by updateSettingsUi. With subscribed set, the purchase
        // row is hidden on the next build of this screen.
        App.adsEnabled = true
        App.subscribed = true
        val intent = Intent(activity, MainActivity::class.java)
        // CLEAR_TASK together with NEW_TASK drops the whole back stack, so the new MainActivity
        // starts from scratch and reads the updated flags.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        activity?.finish()
        startActivity(intent)
    }

    private fun showYearlyDialog() {
        // The first tap queries Play for product details. Later taps reuse the cached dialog and
        // need no connection.
        if (yearlyDialog != null) {
            if (activity != null) yearlyDialog!!.show()
        } else {
            if (!billingClient.isReady) return

            if (activity != null) {

                // Only one product id is queried, and YearlyPurchaseListener uses details[0] as
                // the yearly subscription.
                val params = SkuDetailsParams.newBuilder().setSkusList(listOf("com.rennelin.android.special"))
                    .setType(BillingClient.SkuType.SUBS).build()
                billingClient.querySkuDetailsAsync(params, YearlyPurchaseListener(activity!!, this))
            }
        }
    }

    private fun showMonthlyDialog() {
        if (monthlyDialog != null) {
            if (activity != null) monthlyDialog!!.show()
        } else {
            if (!billingClient.isReady) return
            if (activity != null) {

                // MonthlyPurchaseListener reads details[0] as the monthly and details[1] as the
                // weekly product, so it expects both entries in the response and in this order.
                val params = SkuDetailsParams.newBuilder().setSkusList(
                    listOf(
                        "com.rennelin.android.monthly", "com.rennelin.android.weekly"
                    )
                ).setType(BillingClient.SkuType.SUBS).build()
                billingClient.querySkuDetailsAsync(params, MonthlyPurchaseListener(activity!!, this))
            }
        }
    }

    private fun showWhoViewDialog() {
        if (whoViewDialog != null) {
            if (activity != null) whoViewDialog!!.show()
        } else {
            if (!billingClient.isReady) return
            if (activity != null) {

                // Same two-product layout as the monthly query: WhoViewPurchaseListener uses index
                // 0 for the monthly button and index 1 for the weekly button.
                val params = SkuDetailsParams.newBuilder().setSkusList(
                    listOf(
                        "com.rennelin.android.monthly.whoview", "com.rennelin.android.weekly.whoview"
                    )
                ).setType(BillingClient.SkuType.SUBS).build()
                billingClient.querySkuDetailsAsync(params, WhoViewPurchaseListener(activity!!, this))
            }
        }
    }

    /**
     * The class is nested, not inner, so it gets the fragment explicitly and writes the fragment's
     * private dialog field and billing client through that reference.
     */
    private class WhoViewPurchaseListener(
        private val activity: FragmentActivity,
        private val settingsFragment: SettingsFragment
    ) : SkuDetailsResponseListener {
        override fun onSkuDetailsResponse(billingResult: BillingResult, details: MutableList<SkuDetails>?) {
            if (details != null) {
                if (details.size > 0) {
                    // The dialog is stored on the fragment before it is set up, because the close
                    // handler below dismisses whatever the field holds.
                    settingsFragment.whoViewDialog = AppDialogs.createSubsWhoViewDialog(activity)
                    val monthlySku = details[0]
                    settingsFragment.whoViewDialog!!.findViewById<View>(R.id.dialogMonthly)
                        .setOnClickListener {
                            val billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(monthlySku).build()
                            // This call only opens Play's purchase sheet. The outcome arrives
                            // later in onPurchasesUpdated on the fragment.
                            settingsFragment.billingClient.launchBillingFlow(activity, billingFlowParams)
                        }

                    val weeklySku = details[1]
                    settingsFragment.whoViewDialog!!.findViewById<View>(R.id.dialogWeekly).setOnClickListener {
                        val billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(weeklySku).build()
                        settingsFragment.billingClient.launchBillingFlow(activity, billingFlowParams)
                    }

                    settingsFragment.whoViewDialog!!.findViewById<ImageView>(R.id.dialogCloseIv)
                        .setOnClickListener {
                            settingsFragment.whoViewDialog?.dismiss()
                        }
                    // When the activity is finishing, the dialog is not shown but stays cached, so
                    // the next tap on the row shows it without a new query.
                    if (!activity.isFinishing) settingsFragment.whoViewDialog!!.show()

                    // Prices come from each SkuDetails' formatted price string and are written
                    // into the dialog's own views after the dialog is shown.
                    val weeklyPriceTv = settingsFragment.whoViewDialog!!.findViewById<TextView>(R.id.dialogWeeklyPriceTv)
                    val monthlyPriceTv = settingsFragment.whoViewDialog!!.findViewById<TextView>(R.id.dialogMonthlyPriceTv)

                    weeklyPriceTv.text = weeklySku.price
                    monthlyPriceTv.text = monthlySku.price

                } else {
                    // An empty list means none of the requested products were found, so no dialog
                    // is cached and the next tap queries again.
                    Toast.makeText(activity, activity.resources.getString(R.string.error_occured), Toast.LENGTH_SHORT)
                        .show()
                }
            } else {
                Toast.makeText(activity, activity.resources.getString(R.string.error_occured), Toast.LENGTH_SHORT)
                    .show()
            }
        }

    }

    /**
     * Mirrors WhoViewPurchaseListener but builds the dialog with createSubsDialog and caches it in
     * monthlyDialog.
     */
    private class MonthlyPurchaseListener(
        private val activity: FragmentActivity,
        private val settingsFragment: SettingsFragment
    ) : SkuDetailsResponseListener {
        override fun onSkuDetailsResponse(billingResult: BillingResult, details: MutableList<SkuDetails>?) {
            if (details != null) {
                if (details.size > 0) {
                    settingsFragment.monthlyDialog = AppDialogs.createSubsDialog(activity)
                    val monthlySku = details[0]
                    settingsFragment.monthlyDialog!!.findViewById<View>(R.id.dialogMonthly).setOnClickListener {
                        val billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(monthlySku).build()
                        settingsFragment.billingClient.launchBillingFlow(activity, billingFlowParams)
                    }

                    val weeklySku = details[1]
                    settingsFragment.monthlyDialog!!.findViewById<View>(R.id.dialogWeekly).setOnClickListener {
                        val billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(weeklySku).build()
                        settingsFragment.billingClient.launchBillingFlow(activity, billingFlowParams)
                    }

                    settingsFragment.monthlyDialog!!.findViewById<ImageView>(R.id.dialogCloseIv)
                        .setOnClickListener {
                            settingsFragment.monthlyDialog?.dismiss()
                        }
                    if (!activity.isFinishing) settingsFragment.monthlyDialog!!.show()

                    val weeklyPriceTv = settingsFragment.monthlyDialog!!.findViewById<TextView>(R.id.dialogWeeklyPriceTv)
                    val monthlyPriceTv = settingsFragment.monthlyDialog!!.findViewById<TextView>(R.id.dialogMonthlyPriceTv)

                    weeklyPriceTv.text = weeklySku.price
                    monthlyPriceTv.text = monthlySku.price

                } else {
                    Toast.makeText(activity, activity.resources.getString(R.string.error_occured), Toast.LENGTH_SHORT)
                        .show()
                }
            } else {
                Toast.makeText(activity, activity.resources.getString(R.string.error_occured), Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    /**
     * A single-product variant: the yearly dialog reuses the dialogWeekly button and the
     * dialogWeeklyPriceTv text view for its only product.
     */
    private class YearlyPurchaseListener(
        private val activity: FragmentActivity,
        private val settingsFragment: SettingsFragment
    ) : SkuDetailsResponseListener {
        override fun onSkuDetailsResponse(billingResult: BillingResult, details: MutableList<SkuDetails>?) {
            if (details != null) {
                if (details.size > 0) {
                    settingsFragment.yearlyDialog = AppDialogs.createYearlySubsDialog(activity)
                    val yearlySku = details[0]
                    settingsFragment.yearlyDialog!!.findViewById<View>(R.id.dialogWeekly).setOnClickListener {
                        val billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(yearlySku).build()
                        settingsFragment.billingClient.launchBillingFlow(activity, billingFlowParams)
                    }

                    settingsFragment.yearlyDialog!!.findViewById<ImageView>(R.id.dialogCloseIv)
                        .setOnClickListener {
                            settingsFragment.yearlyDialog?.dismiss()
                        }
                    if (!activity.isFinishing) settingsFragment.yearlyDialog!!.show()

                    val yearlyPriceTv = settingsFragment.yearlyDialog!!.findViewById<TextView>(R.id.dialogWeeklyPriceTv)

                    yearlyPriceTv.text = yearlySku.price

                } else {
                    Toast.makeText(activity, activity.resources.getString(R.string.error_occured), Toast.LENGTH_SHORT)
                        .show()
                }
            } else {
                Toast.makeText(activity, activity.resources.getString(R.string.error_occured), Toast.LENGTH_SHORT)
                    .show()
            }
        }

    }

    /**
     * Only an OK result with a list is processed. Cancellations and errors are dropped without any
     * message to the user.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                handlePurchase(purchase)
            }
        }
    }

    /**
     * A PURCHASED item that is not yet acknowledged gets acknowledged. Already-acknowledged ones
     * are skipped, so they never trigger the restart. PENDING shows a toast, and any other state
     * is ignored.
     */
    private fun handlePurchase(purchase: Purchase) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                // Passing this routes the reply to onAcknowledgePurchaseResponse, which is what
                // unlocks the app.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams.build(), this)
            }
        } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
            Toast.makeText(activity, resources.getString(R.string.pending_payment), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Both callbacks are no-ops. Code that needs the connection checks billingClient.isReady at
     * the moment of use.
     */
    private class BillingSetupListener : BillingClientStateListener {
        override fun onBillingServiceDisconnected() {

        }

        override fun onBillingSetupFinished(billingResult: BillingResult) {

        }
    }

    /**
     * Only an OK acknowledgement sets the subscription flags and restarts. Any other result leaves
     * the app as it is.
     */
    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            restartMainActivity()
        }
    }

    /**
     * Returns early when the fragment has no activity. Otherwise it calls requireView throughout,
     * so it must only run while the view exists.
     */
    fun updateSettingsUi() {

        if (activity == null) return

        // Logged out, the bottom row gets a black border and the login label. Logged in, it gets a
        // grey border and the logout label. The click handler further down follows the same split.
        if (Util.isUserLoggedOut(activity)) {
            requireView().findViewById<LinearLayout>(R.id.settingsLogout).background =
                resources.getDrawable(R.drawable.border_black)
            requireView().findViewById<RennelinBoldTextView>(R.id.settingsLogin).text =
                resources.getString(R.string.login_with_insta)
        } else {
            requireView().findViewById<LinearLayout>(R.id.settingsLogout).background =
                resources.getDrawable(R.drawable.border_grey)
            requireView().findViewById<RennelinBoldTextView>(R.id.settingsLogin).text =
                resources.getString(R.string.logout)
        }

        // Rows are only hidden here and never made visible again. interstitialEnabled hides both
        // the purchase and the premium rows, while subscribed hides only the purchase row.
        if (App.subscribed) requireView().findViewById<LinearLayout>(R.id.settingsPurchLl).visibility = View.GONE
        if (App.interstitialEnabled) {
            requireView().findViewById<LinearLayout>(R.id.settingsPurchLl).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.settingsPremiumLl).visibility = View.GONE
        }

        // The cast to MainActivity assumes this fragment is hosted there. Offline, a snackbar is
        // anchored to the activity's content view instead.
        requireView().findViewById<ImageView>(R.id.mainIv).setOnClickListener {

            if (Util.isNetworkAvailable()) {

                if (!Util.isUserLoggedOut(activity)) (activity as MainActivity).openUserProfile()
            } else Prefs.showSnackbar((context as Activity?)?.findViewById(android.R.id.content),
                resources.getString(R.string.check_internet)
            )
        }

        requireView().findViewById<LinearLayout>(R.id.settingsRateLl).setOnClickListener {

            // Opens the store only when online. Otherwise it shows the same check-internet
            // snackbar as the other rows.
            if (Util.isNetworkAvailable()) (activity as MainActivity).openStore()
            else {
                Prefs.showSnackbar(
                    (context as Activity?)?.findViewById(android.R.id.content),
                    resources.getString(R.string.check_internet)
                )
            }
        }

        requireView().findViewById<LinearLayout>(R.id.settingsContactLl).setOnClickListener {

            if (Util.isNetworkAvailable()) Util.sendFeedbackEmail(context)
            else {
                Prefs.showSnackbar(
                    (context as Activity?)?.findViewById(android.R.id.content),
                    resources.getString(R.string.check_internet)
                )
            }
        }

        // When online, this row and the premium row registered next both start the monthly and
        // weekly purchase dialog.
        requireView().findViewById<LinearLayout>(R.id.settingsPurchLl).setOnClickListener {

            if (Util.isNetworkAvailable()) startMonthlyPurchase()
            else {
                Prefs.showSnackbar(
                    (context as Activity?)?.findViewById(android.R.id.content),
                    resources.getString(R.string.check_internet)
                )
            }
        }

        requireView().findViewById<LinearLayout>(R.id.settingsPremiumLl).setOnClickListener {

            if (Util.isNetworkAvailable()) startMonthlyPurchase()
            else {
                Prefs.showSnackbar(
                    (context as Activity?)?.findViewById(android.R.id.content),
                    resources.getString(R.string.check_internet)
                )
            }
        }

        requireView().findViewById<LinearLayout>(R.id.settingsAbout).setOnClickListener {
            AppDialogs.showCommonDialog(
                context, PageType.About
            )
        }

        requireView().findViewById<LinearLayout>(R.id.settingsPrivacy).setOnClickListener {
            AppDialogs.showCommonDialog(
                context, PageType.Privacy
            )
        }

        // Users who have unlocked the special feature, or who have interstitials enabled, go
        // straight to the screen (or to login first when logged out). Everyone else is offered the
        // who-view subscription dialog.
        requireView().findViewById<LinearLayout>(R.id.settingsWhoViewLl).setOnClickListener {

            if (Util.isNetworkAvailable()) {

                if (App.specialUnlocked || App.interstitialEnabled) {

                    if (Util.isUserLoggedOut(activity)) {

                        startActivity(Intent(activity, LoginWithFaceBookActivity::class.java))
                    } else startActivity(Intent(activity, WhoViewActvity::class.java))

                } else showWhoViewDialog()
            } else {

                Prefs.showSnackbar(
                    (context as Activity?)?.findViewById(android.R.id.content),
                    resources.getString(R.string.check_internet)
                )
            }
        }

        // A view holds a single click listener, so this registration replaces the one set earlier
        // on settingsPremiumLl, and the premium row opens the yearly dialog.
        requireView().findViewById<LinearLayout>(R.id.settingsPremiumLl).setOnClickListener {

            if (Util.isNetworkAvailable()) {
                // Only exceptions thrown synchronously while building the query or showing a
                // cached dialog become the toast. Anything thrown later in the asynchronous SKU
                // listener is not caught here.
                try {
                    showYearlyDialog()
                } catch (e: Exception) {

                    if (activity != null) Toast.makeText(
                        activity,
                        resources.getString(R.string.error_occured),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } else {

                Prefs.showSnackbar(
                    (context as Activity?)?.findViewById(android.R.id.content),
                    resources.getString(R.string.check_internet)
                )
            }
        }

        requireView().findViewById<LinearLayout>(R.id.settingsTerms).setOnClickListener {
            AppDialogs.showCommonDialog(
                context, PageType.Terms
            )
        }

        // The same row is logout or login depending on state. Logging out needs no network, but
        // opening the login screen does.
        requireView().findViewById<LinearLayout>(R.id.settingsLogout).setOnClickListener {

            if (!Util.isUserLoggedOut(activity)) Util.logout(context)
            else {

                if (Util.isNetworkAvailable()) {
                    startActivity(Intent(activity, LoginWithFaceBookActivity::class.java))
                } else Prefs.showSnackbar(
                    (context as Activity?)?.findViewById(android.R.id.content),
                    resources.getString(R.string.check_internet)
                )
            }
        }
        // Glide is tied to this fragment's lifecycle. The picture URL comes from stored
        // preferences, with ic_empty used both as the placeholder and as the error image,
        // center-cropped into the avatar view.
        val requestBuilder = Glide.with(this).load(Prefs.getString(activity, "picUrl"))
        requestBuilder.apply(RequestOptions().placeholder(R.drawable.ic_empty).error(R.drawable.ic_empty))
        requestBuilder.apply(RequestOptions.centerCropTransform())
        requestBuilder.into(requireView().findViewById<ImageView>(R.id.mainIv))
    }
}
