/*
 * Sets up Firebase Cloud Messaging from a server-supplied configuration, registers the device
 * token with the chat server, and removes it again. register fetches and validates the options,
 * initializes Firebase once, caches the options in private preferences, then sends the token under
 * a stable per-installation id. initializeCached later reuses the cached options without a network
 * call. ChatNotifications.enabled gates each entry point, and register rechecks it after its
 * awaits so that turning notifications off meanwhile leaves no registration behind.
 */
package com.alneto.android.data

import android.app.Application
import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import java.security.SecureRandom
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Optional Firebase Cloud Messaging transport. It remains inert until
 * [ChatNotifications] is enabled.
 */
object ChatPushTransport {
    private const val PREFS = "chatlive_fcm_transport_v1"
    private const val DEVICE = "installation_device_id"
    private const val OPTION = "public_firebase_options"

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Returns a 32-character lowercase hex id stored once per installation. A missing or malformed
     * stored value is replaced by 16 fresh random bytes, each formatted as two hex digits (byte 10
     * becomes "0a").
     */
    fun deviceId(context: Context): String {
        val p = prefs(context)
        val existing = p.getString(DEVICE, null)
        if (existing != null && existing.matches(Regex("[a-f0-9]{32}")))
            return existing
        val bytes = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val generated = bytes.joinToString("") { "%02x".format(it) }
        p.edit().putString(DEVICE, generated).apply()
        return generated
    }

    /**
     * Builds options only when all four fields match their patterns. Any absent or malformed field
     * yields null, so no Firebase app is created from partial input.
     */
    private fun options(config: JSONObject): FirebaseOptions? {
        val project = config.optString("projectId")
        val sender = config.optString("senderId")
        val app = config.optString("appId")
        val key = config.optString("apiKey")
        return if (
            project.matches(Regex("[a-z][a-z0-9-]{4,50}")) &&
            sender.matches(Regex("[0-9]{6,20}")) &&
            app.matches(Regex("1:[0-9]{6,20}:android:[A-Za-z0-9]+")) &&
            key.matches(Regex("AIza[A-Za-z0-9_-]{20,80}"))
        ) {
            FirebaseOptions.Builder()
                .setProjectId(project)
                .setGcmSenderId(sender)
                .setApplicationId(app)
                .setApiKey(key)
                .build()
        } else null
    }

    /**
     * Restores Firebase from the cached options without contacting the server. Returns true if an
     * app already exists, and false when notifications are off, nothing is cached, the cache fails
     * validation or initialization throws.
     */
    fun initializeCached(context: Context): Boolean {
        if (!ChatNotifications(context.applicationContext as Application).enabled)
            return false
        if (FirebaseApp.getApps(context).isNotEmpty()) return true
        val raw = prefs(context).getString(OPTION, null) ?: return false
        return try {
            val opts = options(JSONObject(raw)) ?: return false
            FirebaseApp.initializeApp(context, opts)
            true
        } catch (_: Throwable) {
            false
        }
    }

    suspend fun register(client: ChatClient, context: Context): Boolean {
        if (!ChatNotifications(context.applicationContext as Application).enabled)
            return false
        // The config request runs on the IO dispatcher.
        val config = withContext(Dispatchers.IO) { client.mobilePushConfig() }
        if (!config.optBoolean("enabled")) return false
        val raw = config.optJSONObject("options") ?: return false
        val opts = options(raw) ?: return false
        // Initializes on the main dispatcher, and only when no app exists yet, so a repeated
        // register keeps the first app.
        withContext(Dispatchers.Main) {
            if (FirebaseApp.getApps(context).isEmpty())
                FirebaseApp.initializeApp(context, opts)
        }
        // The options are cached only after validation, so initializeCached never sees options
        // this method rejected.
        prefs(context).edit().putString(OPTION, raw.toString()).apply()
        // Bridges the Task callbacks into the coroutine. The isActive checks avoid resuming a
        // cancelled continuation, and a token failure is thrown out of register.
        val token = suspendCancellableCoroutine<String> { cont ->
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { if (cont.isActive) cont.resume(it) }
                .addOnFailureListener { if (cont.isActive) cont.resumeWithException(it) }
        }
        // Notifications may have been switched off while awaiting the token. The flag is checked
        // again before and after the server call, and the registration is undone in the second
        // case.
        if (!ChatNotifications(context.applicationContext as Application).enabled)
            return false
        client.registerPush(deviceId(context), token)
        if (!ChatNotifications(context.applicationContext as Application).enabled) {
            unregister(client, context)
            return false
        }
        // Auto-init is turned on only after a successful registration; unregister turns it off
        // again.
        FirebaseMessaging.getInstance().isAutoInitEnabled = true
        return true
    }

    /**
     * Attempts server removal first, even when no Firebase app exists. Errors from both the server
     * call and token deletion are swallowed.
     */
    suspend fun unregister(client: ChatClient, context: Context) {
        runCatching { client.unregisterPush(deviceId(context)) }
        if (FirebaseApp.getApps(context).isEmpty()) return
        FirebaseMessaging.getInstance().isAutoInitEnabled = false
        runCatching {
            suspendCancellableCoroutine<Unit> { cont ->
                FirebaseMessaging.getInstance().deleteToken()
                    .addOnSuccessListener { if (cont.isActive) cont.resume(Unit) }
                    .addOnFailureListener { if (cont.isActive) cont.resumeWithException(it) }
            }
        }
    }
}
