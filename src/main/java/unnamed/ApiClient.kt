package unnamed

import android.content.Context
import com.rennelin.android.App
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Holds the signed-in session and makes the app's HTTP requests with it.
 */
object ApiClient {
    var cookies: String? = null
    var userId: String? = null
    private var csrfToken: String? = null
    private var sessionId: String? = null

    /** With a context the token is stored too, so a later start restores it. */
    fun setCsrfToken(token: String?, context: Context?) {
        csrfToken = token
        if (context != null) Prefs.putString(context, token, "csrf")
    }

    fun setSessionId(id: String?) {
        sessionId = id
    }

    fun sessionCookie(userId: String?, sessionId: String?): String =
        "sessionid=${sessionId ?: ""}; ds_user_id=${userId ?: ""}; csrftoken=${csrfToken ?: ""}"

    /**
     * GETs path below the address in the string resource base and parses the JSON answer. Throws
     * on a network failure or an answer other than 200.
     */
    fun get(base: Int, path: String, cookie: String = sessionCookie(userId, sessionId)): JSONObject {
        val connection = URL(App.instance!!.getString(base) + path).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.setRequestProperty("Cookie", cookie)
            connection.setRequestProperty("X-CSRFToken", csrfToken ?: "")
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP ${connection.responseCode} for $path")
            }
            return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            connection.disconnect()
        }
    }
}
