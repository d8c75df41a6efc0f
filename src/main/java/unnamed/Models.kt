package unnamed

import java.io.Serializable
import org.json.JSONObject

/** What the backend says at start-up: the newest version, maintenance and the feature switches. */
class SplashVersion(
    val versionnumber: String?,
    val isVersionCheckEnabled: Boolean,
    val isMaintenance: Boolean,
    val flag: Boolean?,
    val outdatedCheck: Int?,
    val redirecturl: String,
    val redirecttext: String
)

/** A user, as search, followers and who-viewed list them. */
class ContactItem(val id: String, val username: String, val fullName: String, val picUrl: String) : Serializable {
    companion object {
        fun fromJson(user: JSONObject) = ContactItem(
            user.getString("pk"),
            user.optString("username"),
            user.optString("full_name"),
            user.optString("profile_pic_url")
        )

        /** The users of an answer's "users" array. */
        fun listFromJson(answer: JSONObject): ArrayList<ContactItem> {
            val users = answer.getJSONArray("users")
            val list = ArrayList<ContactItem>()
            for (i in 0 until users.length()) list.add(fromJson(users.getJSONObject(i)))
            return list
        }
    }
}

typealias FriendItem = ContactItem

class ResultModel(val id: String?) : Serializable

class EntityModel(val entityId: String?, val entityType: String?) : Serializable

class MediaItem(val id: String, val isVideo: Boolean, val url: String, val videoUrl: String) : Serializable

class CommentItem(val id: String, val text: String, val username: String)

/** One page of users, posts or search results; a null token or id means no further page. */
class FeedPage(
    val userModels: ArrayList<ContactItem> = ArrayList(),
    val nextMaxId: String? = null,
    val feedModels: ArrayList<MediaItem>? = null,
    val nextPageToken: String? = null,
    val searchResults: ArrayList<ContactItem>? = null
)

class CommentsPage(val comments: ArrayList<CommentItem>?)
