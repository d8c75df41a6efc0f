/*
 * On click, opens a fixed package's store listing through a market: URI. When no activity handles
 * that URI, it opens the store's https page instead. In either case it then dismisses the dialog.
 */
package unnamed

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View

class StoreClickListener(private val context: Context, private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(view: View) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.rennelin.android")))
        } catch (anfe: ActivityNotFoundException) {
            context.startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.rennelin.android")))
        }

        dialog.dismiss()
    }
}
