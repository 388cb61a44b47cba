package x5

import android.content.Context

/** The app's SharedPreferences store. */
class PrefsStore(context: Context) {
    private val prefs = context.getSharedPreferences("player_prefs", Context.MODE_PRIVATE)

    /** The saved auth token, or null when there is none. */
    fun g(): String? = prefs.getString("auth_token", null)

    /** The saved device ID. */
    fun e(): String? = prefs.getString("device_id", null)
}
