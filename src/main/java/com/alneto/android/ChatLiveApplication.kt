/*
 * Calls the push transport's cached initialization whenever the application process is created,
 * before any activity starts.
 */
package com.alneto.android

import android.app.Application
import com.alneto.android.data.ChatPushTransport

class ChatLiveApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        ChatPushTransport.initializeCached(this)
    }
}
