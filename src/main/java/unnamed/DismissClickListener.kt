/*
 * Click listener that dismisses the given dialog on any tap.
 */
package unnamed

import android.app.Dialog
import android.view.View

class DismissClickListener(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(view: View) {
        dialog.dismiss()
    }
}
