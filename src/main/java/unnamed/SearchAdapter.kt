package unnamed

import android.app.Activity
import com.rennelin.android.activities.MainActivity

/**
 * Search results; a row opens that user's posts.
 */
class SearchAdapter(private val activity: Activity, private val onCount: (Int) -> Unit) :
    UserAdapter(activity, ArrayList()) {

    /** Replaces the rows and reports how many there are. */
    fun setResults(items: ArrayList<ContactItem>, showWCF: Boolean) {
        users = items
        onCount(items.size)
    }

    override fun onUserClick(user: ContactItem) {
        (activity as MainActivity).openUserFeed(user.id)
    }
}
