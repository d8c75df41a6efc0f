package unnamed

import android.content.Context

class ViewerAdapter(context: Context, users: ArrayList<FriendItem>) : UserAdapter(context, users)
