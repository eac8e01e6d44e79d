/*
 * Hosts the Compose chat UI behind an optional device-authentication lock and routes incoming
 * links and extras to the chat view model. onCreate reads the saved lock setting, sets the
 * secure-window flag, forwards the launch intent, then shows either the app or a lock screen
 * depending on the observable `unlocked` state. onStart and onStop record time spent in the
 * background, relock when needed and report foreground status to the view model.
 * authenticateDevice is the single gate used both to unlock and to switch the lock on or off, and
 * `promptShowing` keeps it to one prompt at a time.
 */
package com.alneto.android

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.alneto.android.data.AppBiometricLock
import com.alneto.android.ui.ChatLiveApp
import com.alneto.android.ui.ChatViewModel

class MainActivity : FragmentActivity() {
    /**
     * Scoped to this activity through ViewModelProvider, so it outlives configuration changes;
     * first touched in onCreate when the launch intent is routed.
     */
    private val chatViewModel: ChatViewModel by lazy { ViewModelProvider(this)[ChatViewModel::class.java] }
    private val appLock by lazy { AppBiometricLock(this) }
    /**
     * Compose state, so flipping it recomposes the setContent block between the chat app and the
     * lock screen; onCreate overwrites the initial true.
     */
    private var unlocked by mutableStateOf(true)
    private var appLockEnabled by mutableStateOf(false)
    /**
     * Set before a prompt is shown and cleared only in the success or error callback, so repeated
     * calls from onStart or the unlock button cannot stack prompts.
     */
    private var promptShowing = false
    /**
     * Zero means the activity has not been stopped yet, which onStart treats as no elapsed
     * background time.
     */
    private var lastBackgroundAt = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )
        // setNavigationBarContrastEnforced exists only from API 29, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setNavigationBarContrastEnforced(false)
        }
        appLockEnabled = appLock.enabled
        // With the lock on the activity starts locked, and the following onStart then opens the
        // prompt because `unlocked` is false.
        unlocked = !appLockEnabled
        updatePrivacyWindow()
        roomFromIntent(intent)?.let(chatViewModel::openDeepLink)
        inviteFromIntent(intent)?.let(chatViewModel::openInvite)
        if (intent?.getBooleanExtra("chatlive_open_direct", false) == true) chatViewModel.requestDirectPanel()
        // The call panel can be asked for either by the notification extra or by a call=1 query on
        // the link.
        if (intent?.getBooleanExtra("chatlive_open_call", false) == true || intent?.data?.getQueryParameter("call") == "1") chatViewModel.requestCallPanel()
        if (intent?.data?.getQueryParameter("direct") == "1") chatViewModel.requestDirectPanel()

        setContent {
            if (unlocked) {
                ChatLiveApp(
                    viewModel = chatViewModel,
                    appLockAvailable = appLock.canUnlock(this),
                    appLockEnabled = appLockEnabled,
                    onAppLockChange = ::changeAppLock,
                )
            } else {
                MaterialTheme(colorScheme = darkColorScheme(primary = Color(0xFF937CDA))) {
                    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFF171722)) {
                        Column(modifier = Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("🔒 Chat Live", style = MaterialTheme.typography.headlineMedium)
                            Spacer(Modifier.height(16.dp))
                            Text("التطبيق مقفل لحماية محادثاتك")
                            Spacer(Modifier.height(25.dp))
                            // Lets the user retry after dismissing the prompt; a second tap while
                            // a prompt is open is ignored by authenticateDevice.
                            Button(onClick = { authenticateDevice { unlocked = true } }, content = `ComposableSingletons$MainActivityKt`.unlockLabel)
                        }
                    }
                }
            }
        }
    }

    /**
     * The lock setting changes only after a successful authentication, so it can be neither turned
     * on nor turned off without passing the device check.
     */
    private fun changeAppLock(wanted: Boolean) {
        if (wanted == appLockEnabled) return
        if (!appLock.canUnlock(this)) {
            Toast.makeText(this, "فعّل بصمة أو قفل شاشة على هاتفك أولًا", Toast.LENGTH_LONG).show()
            return
        }
        authenticateDevice {
            appLock.enabled = wanted
            appLockEnabled = wanted
            updatePrivacyWindow()
            // Also marks the session unlocked, since the user has just authenticated.
            unlocked = true
            Toast.makeText(this, if (wanted) "تم تفعيل قفل التطبيق" else "تم إيقاف قفل التطبيق", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onStart() {
        super.onStart()
        // Lock again after 30 seconds in the background
        if (appLockEnabled && (!unlocked || (lastBackgroundAt > 0L && System.currentTimeMillis() - lastBackgroundAt >= AppBiometricLock.RELOCK_AFTER_MS))) {
            unlocked = false
            authenticateDevice { unlocked = true }
        }
        // Reports foreground only while unlocked, so the view model does not see the lock screen
        // as active use.
        chatViewModel.setForeground(unlocked)
    }

    override fun onStop() {
        // Stamped on every stop; onStart compares against it to decide whether to relock.
        lastBackgroundAt = System.currentTimeMillis()
        chatViewModel.setForeground(false)
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of `intent` see this link rather than the
        // launch one.
        setIntent(intent)
        roomFromIntent(intent)?.let(chatViewModel::openDeepLink)
        inviteFromIntent(intent)?.let(chatViewModel::openInvite)
        if (intent.getBooleanExtra("chatlive_open_direct", false)) chatViewModel.requestDirectPanel()
        if (intent.getBooleanExtra("chatlive_open_call", false) || intent.data?.getQueryParameter("call") == "1") chatViewModel.requestCallPanel()
        if (intent.data?.getQueryParameter("direct") == "1") chatViewModel.requestDirectPanel()
    }

    private fun authenticateDevice(onSuccess: () -> Unit) {
        if (promptShowing) return
        // With no fingerprint, face or screen lock set up any more, there is nothing to check
        // with, so the check passes rather than keeping the app locked for good.
        if (!appLock.canUnlock(this)) return onSuccess()
        promptShowing = true
        val prompt = BiometricPrompt(
            this,
            ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    promptShowing = false
                    onSuccess()
                    // onStart reported background while locked, so foreground is restored here
                    // once the user passes.
                    chatViewModel.setForeground(true)
                }
                // Errors, including the user cancelling, only clear the flag; the app stays locked
                // until the unlock button is used.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    promptShowing = false
                }
            },
        )
        prompt.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle("فتح Chat Live")
                .setSubtitle("استخدم البصمة أو الوجه أو قفل الجهاز")
                .setAllowedAuthenticators(
                    BiometricManager.Authenticators.BIOMETRIC_WEAK or
                        BiometricManager.Authenticators.DEVICE_CREDENTIAL,
                )
                .build(),
        )
    }

    private fun updatePrivacyWindow() {
        // FLAG_SECURE blocks screenshots and hides the window content in the recent-apps view.
        if (appLockEnabled) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    /**
     * Takes the path segment after the first "j": a path of /j/abc yields "abc", while a path
     * ending in "j" or with no "j" yields null.
     */
    private fun inviteFromIntent(intent: Intent?): String? {
        val value = intent?.data ?: return null
        val segments = value.pathSegments ?: return null
        val index = segments.indexOf("j")
        return if (index >= 0 && index + 1 < segments.size) segments[index + 1] else null
    }

    private fun roomFromIntent(intent: Intent?): String? {
        val value = intent?.data ?: return null
        val segments = value.pathSegments
        // A link with no path segments yields null; otherwise the segment after the first "room"
        // is used, so /room/42 gives "42".
        if (segments.isNullOrEmpty()) return null
        val index = segments.indexOf("room")
        if (index >= 0 && index + 1 < segments.size) return segments[index + 1]
        return null
    }
}
