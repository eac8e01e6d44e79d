/*
 * Tests the app lock: turning it on and off, which each need a passed device check, the locked
 * screen, and FLAG_SECURE on the window while the lock is on. Time away is simulated by stopping
 * the activity and moving Robolectric's clock. A 10-second absence leaves the app open, while 31
 * seconds locks it. Removing the device's screen lock makes a locked app open, and the switch
 * can't be turned on without one.
 */
package com.alneto.android

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

/**
 * J2: the app lock, its device check, the locked screen, relocking after 30 s away and FLAG_SECURE.
 * MainActivity is instrumented so that its System.currentTimeMillis() follows Robolectric's clock, which the test moves on.
 */
@Config(instrumentedPackages = ["com.alneto.android.MainActivity"])
class AppLockTest : AppHarness() {
    private fun lockSwitch() = compose.onNode(isToggleable() and hasText("قفل التطبيق")).scrolled()
    /**
     * Infix and binds tighter than !=, so this masks the flags first, then compares.
     */
    private fun secure() = app.activity.window.attributes.flags and FLAG_SECURE != 0
    /**
     * The first frame lets the prompt start a session, and the second runs its success callback.
     */
    private fun passDeviceCheck() {
        frame()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        frame()
    }
    private fun removeScreenLock() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The device now reports it can't authenticate, as if its screen lock were gone.
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
    }
    private fun away(seconds: Long) {
        app.controller.pause().stop()
        // MainActivity reads this clock, so the time away counts toward relocking.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds))
        app.controller.restart().resume()
    }

    @Test fun lockTurnsOnAfterDeviceCheckRelocksAfter30sAwayAndTurnsOff() {
        signInAsGuest("Lina")
        openDrawer()
        lockSwitch().tap()
        // The window stays unsecured until the device check passes.
        assertEquals(false, secure())
        passDeviceCheck()
        waitUntil { secure() }
        lockSwitch().assertIsOn()

        away(10)
        waitFor("أهلًا Lina", substring = true)
        away(31)
        waitFor("التطبيق مقفل لحماية محادثاتك")
        assertEquals(false, shown("أهلًا Lina", substring = true))
        // Cancels the prompt that is already open, so the unlock button must start a new one.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelled")
        click("فتح بالبصمة أو قفل الجهاز")
        passDeviceCheck()
        waitFor("أهلًا Lina", substring = true)

        openDrawer()
        // Turning the lock off needs a device check too.
        lockSwitch().tap()
        passDeviceCheck()
        waitUntil { !secure() }
        lockSwitch().assertIsOff()
    }

    @Test fun lockedAppOpensOnceTheDeviceHasNoScreenLockLeft() {
        signInAsGuest("Omar")
        openDrawer()
        lockSwitch().tap()
        passDeviceCheck()
        waitUntil { secure() }
        removeScreenLock()
        app.restart()
        waitFor("أهلًا Omar", substring = true)
    }

    @Test fun lockCannotBeTurnedOnWithoutAScreenLock() {
        signInAsGuest("Omar")
        removeScreenLock()
        app.restart()
        waitFor("أهلًا Omar", substring = true)
        openDrawer()
        lockSwitch().assertIsNotEnabled().assertIsOff()
    }
}
