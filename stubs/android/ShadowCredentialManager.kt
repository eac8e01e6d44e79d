// Stand-in for Google sign-in through Credential Manager: the phone's account picker and Google's token service,
// which Robolectric lacks (androidx CredentialManager.getCredential reaches the framework's
// android.credentials.CredentialManager, which never answers there). A Robolectric shadow of that framework
// class, on for every test and the start through src/test/resources/robolectric.properties
// (shadows=stubs.android.ShadowCredentialManager). It answers a request holding a Google ID token option as if
// the user picked the phone's Google account ([email], [name]): a GoogleIdTokenCredential whose ID token is
// JWT-shaped, "<base64url header>.<base64url JSON payload>.<signature>", with the payload {iss, aud (the
// request's server client ID), azp, sub, email, email_verified, name, nonce (the request's nonce), iat, exp}, as
// the chat server stand-in (stubs/server) reads it. The signature is a digest only: nothing here can sign as Google.
// A request without a Google option fails with TYPE_NO_CREDENTIAL, as on a phone with no provider for it.
package stubs.android

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.math.BigInteger
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = CredentialManager::class, minSdk = 34)
class ShadowCredentialManager {
    @Implementation
    protected fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.firstOrNull { it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }
        if (option == null) {
            executor.execute { callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account option")) }
            return
        }
        val google = GetGoogleIdOption.createFrom(option.credentialRetrievalData)
        val credential = GoogleIdTokenCredential.Builder()
            .setId(email)
            .setIdToken(idToken(google.serverClientId, google.nonce))
            .setDisplayName(name)
            .build()
        executor.execute { callback.onResult(GetCredentialResponse(Credential(credential.type, credential.data))) }
    }

    companion object {
        /** The Google account on this phone. A test may pick another one and sets it back after: it outlives the test. */
        @JvmStatic var email = "reem.tester@example.com"
        @JvmStatic var name = "Reem Tester"

        private fun base64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

        private fun idToken(clientId: String, nonce: String?): String {
            val now = System.currentTimeMillis() / 1000
            // Google's subject is a stable number per account.
            val sub = BigInteger(1, MessageDigest.getInstance("SHA-256").digest(email.toByteArray())).toString().take(21)
            val payload = JSONObject()
                .put("iss", "https://accounts.google.com").put("aud", clientId).put("azp", clientId)
                .put("sub", sub).put("email", email).put("email_verified", true).put("name", name)
                .put("nonce", nonce).put("iat", now).put("exp", now + 3600)
            val unsigned = base64("""{"alg":"RS256","typ":"JWT"}""".toByteArray()) + "." + base64(payload.toString().toByteArray())
            return unsigned + "." + base64(MessageDigest.getInstance("SHA-256").digest(unsigned.toByteArray()))
        }
    }
}
