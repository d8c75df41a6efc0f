/*
 * Works like StoreClickListener, but inserts the url value as the listing id in both the market:
 * URI and the https fallback. It then dismisses the dialog.
 */
package unnamed

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View

class StoreUrlClickListener(private val context: Context, private val url: String, private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(view: View) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$url")))
        } catch (e: ActivityNotFoundException) {
            context.startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$url")))
        }

        dialog.dismiss()
    }
}
