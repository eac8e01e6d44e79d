// Stand-in for Firebase Cloud Messaging's token service, which lives in Play services and so is missing under
// Robolectric (the real getToken fails with MISSING_INSTANCEID_SERVICE). A Robolectric shadow of
// com.google.firebase.messaging.FirebaseMessaging, on for every test and the start through
// src/test/resources/robolectric.properties (shadows=stubs.android.ShadowFirebaseMessaging); getInstance and
// the FirebaseApp behind it stay the real library's. The device gets a new random token the first time one is
// asked for, keeps it until deleteToken, and gets another one after that.
package stubs.android

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.security.SecureRandom
import java.util.Base64
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = FirebaseMessaging::class, isInAndroidSdk = false)
class ShadowFirebaseMessaging {
    private var token: String? = null
    // Starts off, so the real constructor starts no token sync against the missing Play services.
    private var autoInit = false

    @Implementation
    @Synchronized
    protected fun getToken(): Task<String> = Tasks.forResult(token ?: newToken().also { token = it })

    @Implementation
    @Synchronized
    protected fun deleteToken(): Task<Void> {
        token = null
        return Tasks.forResult(null)
    }

    @Implementation
    protected fun isAutoInitEnabled(): Boolean = autoInit

    @Implementation
    protected fun setAutoInitEnabled(enabled: Boolean) {
        autoInit = enabled
    }

    // Shaped like an FCM registration token: an installation id, a colon, then the registration part.
    private fun newToken(): String {
        fun random(bytes: Int) = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(ByteArray(bytes).also(SecureRandom()::nextBytes))
        return random(16) + ":APA91b" + random(100)
    }
}
