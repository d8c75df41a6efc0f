package unnamed

import android.app.Activity
import com.rennelin.android.R
import java.net.URLEncoder

/**
 * A user's posts page by page, and the user search.
 */
object InstaProcess {

    /**
     * pageToken "" asks for the first page; a null token means there is no further page, and an
     * empty page comes back without a request. On failure feedModels is null.
     */
    fun fetchUserFeed(userId: String?, entityId: String?, entityType: String?, pageToken: String?, activity: Activity?): FeedPage {
        if (pageToken == null) return FeedPage(feedModels = ArrayList())
        return try {
            val answer = ApiClient.get(R.string.instagram_url, "api/v1/feed/user/$userId/?max_id=$pageToken")
            val items = answer.getJSONArray("items")
            val media = ArrayList<MediaItem>()
            for (i in 0 until items.length()) {
                val item = items.getJSONObject(i)
                media.add(MediaItem(item.getString("id"), item.getInt("media_type") == 2,
                    item.optString("image_url"), item.optString("video_url")))
            }
            FeedPage(feedModels = media, nextPageToken = InstagramApi.nextMaxId(answer))
        } catch (e: Exception) {
            e.printStackTrace()
            FeedPage()
        }
    }

    /** The users whose name holds text; an empty list on failure. */
    fun searchNew(text: String, activity: Activity?): FeedPage {
        return try {
            val answer = ApiClient.get(R.string.instagram_url, "web/search/topsearch/?query=" + URLEncoder.encode(text, "UTF-8"))
            FeedPage(searchResults = ContactItem.listFromJson(answer))
        } catch (e: Exception) {
            e.printStackTrace()
            FeedPage(searchResults = ArrayList())
        }
    }
}
