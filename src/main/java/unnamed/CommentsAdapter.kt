package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rennelin.android.R

class CommentsAdapter(private val context: Context, private val items: ArrayList<CommentItem>) :
    RecyclerView.Adapter<CommentsAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_comment, parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.commentUserTv).text = items[position].username
        holder.itemView.findViewById<TextView>(R.id.commentTextTv).text = items[position].text
    }

    /** Appends an older page after the comments already shown. */
    fun updateItems(more: ArrayList<CommentItem>) {
        items.addAll(more)
    }
}
