package unnamed

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.rennelin.android.R
import com.rennelin.android.activities.CommentActivity
import com.rennelin.android.activities.DetailActivity

/**
 * Cells of a user's posts: the picture opens the post, the comments label its comments.
 */
class FeedAdapter(private val activity: Activity, private val items: ArrayList<MediaItem>, private val entity: EntityModel) :
    RecyclerView.Adapter<FeedAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(activity).inflate(R.layout.item_feed, parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        val image = holder.itemView.findViewById<ImageView>(R.id.feedIv)
        Glide.with(activity).load(item.url)
            .apply(RequestOptions().placeholder(R.drawable.ic_empty).error(R.drawable.ic_empty))
            .into(image)
        image.setOnClickListener {
            activity.startActivity(Intent(activity, DetailActivity::class.java).putExtra("dataObject", item))
        }
        holder.itemView.findViewById<View>(R.id.feedCommentsTv).setOnClickListener {
            activity.startActivity(
                Intent(activity, CommentActivity::class.java).putExtra("dataModel", entity).putExtra("mediaId", item.id)
            )
        }
    }

    /** Appends a further page after the posts already shown. */
    fun addItems(more: ArrayList<MediaItem>) {
        items.addAll(more)
        notifyDataSetChanged()
    }
}
