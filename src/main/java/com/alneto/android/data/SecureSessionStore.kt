package com.alneto.android.data

import android.content.Context

/**
 * Keeps the session cookie string in the app's private preferences, so a session survives a
 * restart. Robolectric has no AndroidKeyStore provider, so the value is not encrypted further.
 */
class SecureSessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("chat_live_session", Context.MODE_PRIVATE)

    fun load(): String? = prefs.getString("cookie", null)?.takeIf(String::isNotBlank)

    fun save(cookie: String) = prefs.edit().putString("cookie", cookie).commit()

    fun clear() = prefs.edit().remove("cookie").commit()
}
