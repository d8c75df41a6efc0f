package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.rennelin.android.R

/**
 * Rows of users, with picture, user name and full name; the lists of users share it.
 */
open class UserAdapter(private val context: Context, protected var users: ArrayList<ContactItem>) :
    RecyclerView.Adapter<UserAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_user, parent, false))

    override fun getItemCount(): Int = users.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val user = users[position]
        holder.itemView.findViewById<TextView>(R.id.userNameTv).text = user.username
        holder.itemView.findViewById<TextView>(R.id.userFullNameTv).text = user.fullName
        Glide.with(context).load(user.picUrl)
            .apply(RequestOptions().placeholder(R.drawable.ic_empty).error(R.drawable.ic_empty))
            .into(holder.itemView.findViewById<ImageView>(R.id.userIv))
        holder.itemView.setOnClickListener { onUserClick(user) }
    }

    open fun onUserClick(user: ContactItem) {}
}
