/*
 * Builds the app's dialogs from layout resources. Each create method makes an untitled dialog
 * spanning the screen width with content height, sets whether back presses may cancel it, and
 * returns it unshown, so the caller must call show. The show methods display their dialog at once:
 * showCommonDialog fills a full-screen dialog's title and description from string resources chosen
 * by PageType. The store and maintenance methods need an Activity, skip one that is finishing, and
 * fall back to a toast when the window can't be added.
 */
package unnamed

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Toast
import com.rennelin.android.R
import com.rennelin.android.common.RennelinTextView

/**
 * Builds and shows the app's dialogs.
 */
object AppDialogs {
    fun createFakeDialog(context: Context): Dialog {
        val dialog = Dialog(context)
        // Must come before setContentView; requesting a window feature after content is set
        // throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_fake)
        val window = dialog.getWindow()!!
        // Runs after setContentView so the full-width, content-height size replaces the dialog
        // window's default size.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        // Not cancelable: back presses and outside taps leave it open, so something in the caller
        // must dismiss it.
        dialog.setCancelable(false)
        return dialog
    }

    fun createRewardedAdsDialog(context: Context): Dialog {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.di_rewarded_ads)
        val window = dialog.getWindow()!!
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.setCancelable(false)
        return dialog
    }

    fun createSubsDialog(context: Context): Dialog {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_subs)
        val window = dialog.getWindow()!!
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        // Cancelable, so the back button closes it, unlike the fake and rewarded-ads dialogs.
        dialog.setCancelable(true)
        return dialog
    }

    fun createSubsWhoViewDialog(context: Context): Dialog {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_subs_who_view)
        val window = dialog.getWindow()!!
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.setCancelable(true)
        return dialog
    }

    fun createYearlySubsDialog(context: Context): Dialog {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_subs_yearly)
        val window = dialog.getWindow()!!
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.setCancelable(true)
        return dialog
    }

    /**
     * Takes an Activity rather than any Context, though the body builds the dialog the same way as
     * the other create methods.
     */
    fun createTermsOfServiceDialog(context: Activity): Dialog {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_terms_of_service)
        val window = dialog.getWindow()!!
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.setCancelable(true)
        return dialog
    }

    fun showCommonDialog(context: Context?, pageType: PageType) {
        // With a null context nothing is built or shown.
        if (context != null) {
            // The full-screen no-title theme covers the title and size, so no requestWindowFeature
            // or setLayout call follows.
            val dialog = Dialog(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen)
            dialog.setContentView(R.layout.dialog_common)
            // The cancel view only dismisses the dialog and takes no other action.
            dialog.findViewById<View>(R.id.dialogCommonCancel).setOnClickListener(DismissClickListener(dialog))
            val desc = dialog.findViewById<RennelinTextView>(R.id.dialogCommonDescTv)
            val title = dialog.findViewById<RennelinTextView>(R.id.dialogCommonTitleTv)

            // There is one branch per PageType constant; a constant added to PageType needs its
            // own branch here.
            when (pageType) {
                PageType.About -> {
                    desc.text = context.resources?.getString(R.string.about)
                    title.text = context.resources?.getString(R.string.about_title)
                }
                PageType.Terms -> {
                    desc.text = context.resources?.getString(R.string.terms)
                    title.text = context.resources?.getString(R.string.terms_of_use_title)
                }
                PageType.Privacy -> {
                    desc.text = context.resources?.getString(R.string.privacy)
                    title.text = context.resources?.getString(R.string.privacy_policy_title)
                }
            }

            dialog.show()
        }
    }

    fun showStoreUpdateDialog(context: Context) {
        try {
            // The context must be an Activity; any other Context throws ClassCastException here,
            // which the catch below does not handle.
            if ((context as Activity).isFinishing) {
                return
            }
            val dialog = Dialog(context)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_store)
            dialog.setCancelable(false)
            val window = dialog.getWindow()!!
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            // Tapping update opens the store listing and dismisses the dialog.
            dialog.findViewById<View>(R.id.dialogStoreUpdate).setOnClickListener(StoreClickListener(context, dialog))
            dialog.show()
        } catch (e: WindowManager.BadTokenException) {
            // Reached when show throws BadTokenException because the activity's window can no
            // longer host a dialog; the message then goes to a toast unless the activity is
            // finishing.
            if (!(context as Activity).isFinishing) {
                Toast.makeText(context, context.getString(R.string.new_version), Toast.LENGTH_LONG).show()
            }
        }
    }

    fun showMaintenanceDialog(context: Context, redirecttext: String) {
        try {
            if ((context as Activity).isFinishing) {
                return
            }
            val dialog = Dialog(context)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_maintaining)
            dialog.setCancelable(false)
            val window = dialog.getWindow()!!
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)

            val subTitle = dialog.findViewById<RennelinTextView>(R.id.dialogInviteSubTitleTv)
            // The caller's text replaces the layout's subtitle.
            subTitle.text = redirecttext
            dialog.show()
        } catch (e: WindowManager.BadTokenException) {
            if (!(context as Activity).isFinishing) {
                // Unlike the dialog, this fallback uses a fixed text rather than redirecttext.
                Toast.makeText(context, "Maintaining", Toast.LENGTH_LONG).show()
            }
        }
    }

    fun showMaintenanceDialogWithUpdate(context: Context, redirecturl: String, redirecttext: String) {
        try {
            if ((context as Activity).isFinishing) {
                return
            }
            val dialog = Dialog(context)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_maintaining)
            dialog.setCancelable(false)
            val window = dialog.getWindow()!!
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)

            val subTitle = dialog.findViewById<RennelinTextView>(R.id.dialogInviteSubTitleTv)
            subTitle.text = redirecttext

            // Only this variant makes the update view visible; showMaintenanceDialog leaves it as
            // the layout defines it.
            dialog.findViewById<View>(R.id.dialogStoreUpdate).visibility = View.VISIBLE
            // redirecturl is passed on as the store id to open.
            dialog.findViewById<View>(R.id.dialogStoreUpdate).setOnClickListener(StoreUrlClickListener(context, redirecturl, dialog))
            dialog.show()
        } catch (e: WindowManager.BadTokenException) {
            if (!(context as Activity).isFinishing) {
                // The fallback toast shows redirecttext.
                Toast.makeText(context, redirecttext, Toast.LENGTH_LONG).show()
            }
        }
    }

}
