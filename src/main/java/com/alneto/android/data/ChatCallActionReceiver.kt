/*
 * Only a decline-call broadcast whose room passes IncomingCallRules.validRoom is handled; anything
 * else returns early. The notification is cancelled locally first, so it goes away even when no
 * session is stored, and only then is the server told.
 */
package com.alneto.android.data

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Declines a direct call: cancels its notification and, when a session is stored,
 * tells the server in the background.
 */
class ChatCallActionReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent?) {
    val room = intent
      ?.takeIf { it.action == ACTION_DECLINE }
      ?.getStringExtra("room")
      ?.takeIf(IncomingCallRules::validRoom)
      ?: return
    val app = context.applicationContext as Application
    ChatNotifications(app).cancelCall(room)
    if (SecureSessionStore(context).load() == null) return
    // goAsync keeps the broadcast alive past onReceive; the finally block finishes it whether the
    // decline call succeeds or throws.
    val pending = goAsync()
    CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
      try {
        ChatClient(context.applicationContext).declineCall(room)
      } catch (_: Exception) {
        // Failures are ignored.
      } finally {
        pending.finish()
      }
    }
  }

  companion object {
    const val ACTION_DECLINE = "com.alneto.android.action.DECLINE_DIRECT_CALL"
  }
}
