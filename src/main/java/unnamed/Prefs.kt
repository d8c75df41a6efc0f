package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.view.View
import com.google.android.material.snackbar.Snackbar

/**
 * The app's stored values, in the default shared preferences, and its snackbar.
 */
object Prefs {
    private fun preferences(context: Context?): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context!!)

    fun getString(context: Context?, key: String): String? = preferences(context).getString(key, null)

    /** A null value removes the key. */
    fun putString(context: Context?, value: String?, key: String) {
        preferences(context).edit().putString(key, value).apply()
    }

    fun getBoolean(context: Context?, key: String): Boolean = preferences(context).getBoolean(key, false)

    fun putBoolean(context: Context?, value: Boolean, key: String) {
        preferences(context).edit().putBoolean(key, value).apply()
    }

    fun getInt(context: Context?, key: String): Int = preferences(context).getInt(key, 0)

    fun saveInt(context: Context?, value: Int, key: String) {
        preferences(context).edit().putInt(key, value).apply()
    }

    /**
     * With a listener the snackbar stays until its action is tapped, and the action runs the
     * listener.
     */
    fun showSnackbar(view: View?, text: String, listener: View.OnClickListener? = null) {
        val length = if (listener == null) Snackbar.LENGTH_LONG else Snackbar.LENGTH_INDEFINITE
        val snackbar = Snackbar.make(view!!, text, length)
        if (listener != null) snackbar.setAction(android.R.string.ok, listener)
        snackbar.show()
    }
}
