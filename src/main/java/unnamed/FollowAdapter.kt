package unnamed

import android.content.Context

class FollowAdapter(context: Context, users: ArrayList<ContactItem>) : UserAdapter(context, users) {

    /** Appends a further page after the users already shown. */
    fun addItems(more: ArrayList<ContactItem>) {
        users.addAll(more)
        notifyDataSetChanged()
    }
}
