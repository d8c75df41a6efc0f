package unnamed

import android.content.Context
import com.rennelin.android.R
import org.json.JSONObject

/**
 * Comments of a post, and a user's followers and following, page by page.
 */
object InstagramApi {

    /**
     * The newest page of the comments older than lastId ("" for the newest of all), oldest first.
     * Throws on failure.
     */
    fun fetchComments(mediaId: String?, entity: EntityModel?, lastId: String?): CommentsPage {
        val answer = ApiClient.get(R.string.instagram_url, "api/v1/media/$mediaId/comments/?max_id=${lastId ?: ""}")
        val array = answer.getJSONArray("comments")
        val comments = ArrayList<CommentItem>()
        for (i in 0 until array.length()) {
            val comment = array.getJSONObject(i)
            comments.add(CommentItem(comment.getString("pk"), comment.getString("text"),
                comment.getJSONObject("user").optString("username")))
        }
        return CommentsPage(comments)
    }

    fun fetchFollowersPage(maxId: String?, ctx: Context, userId: String?, dsUserId: String?, sessionId: String?): FeedPage =
        fetchFriendshipPage("followers", maxId, userId, dsUserId, sessionId)

    fun fetchFollowingPage(maxId: String?, ctx: Context, userId: String?, dsUserId: String?, sessionId: String?): FeedPage =
        fetchFriendshipPage("following", maxId, userId, dsUserId, sessionId)

    /** An empty page on failure. */
    private fun fetchFriendshipPage(kind: String, maxId: String?, userId: String?, dsUserId: String?, sessionId: String?): FeedPage {
        return try {
            val answer = ApiClient.get(R.string.instagram_url, "api/v1/friendships/$userId/$kind/?max_id=${maxId ?: ""}",
                ApiClient.sessionCookie(dsUserId, sessionId))
            FeedPage(userModels = ContactItem.listFromJson(answer), nextMaxId = nextMaxId(answer))
        } catch (e: Exception) {
            e.printStackTrace()
            FeedPage()
        }
    }

    fun nextMaxId(answer: JSONObject): String? = if (answer.isNull("next_max_id")) null else answer.getString("next_max_id")
}
