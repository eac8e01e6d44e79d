package com.alneto.android.data

import android.content.Context
import android.content.SharedPreferences
import androidx.biometric.BiometricManager

/**
 * Stores whether the local app lock is enabled and checks whether the device can unlock it.
 */
class AppBiometricLock(context: Context) {
  private val prefs = context.getSharedPreferences("chat_live_app_lock", Context.MODE_PRIVATE)

  /**
   * Reads false until set. Writes use apply(), so they are saved in the background.
   */
  var enabled: Boolean
    get() = prefs.getBoolean("enabled", false)
    set(value) = prefs.edit().putBoolean("enabled", value).apply()

  /**
   * Weak biometrics or the device PIN, pattern or password are accepted. Returns false when
   * neither is set up or available.
   */
  fun canUnlock(context: Context): Boolean =
    BiometricManager.from(context).canAuthenticate(
      BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL,
    ) == BiometricManager.BIOMETRIC_SUCCESS

  companion object {
    const val RELOCK_AFTER_MS = 30_000L
  }
}
