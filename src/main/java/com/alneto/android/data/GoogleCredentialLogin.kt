/*
 * Signs a user in with Google in three steps. It fetches a client ID and nonce from ChatClient,
 * asks Credential Manager for a Google ID token bound to that nonce, then passes the token and
 * nonce to ChatClient.googleLogin and returns its string result.
 */
package com.alneto.android.data

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

object GoogleCredentialLogin {
    suspend fun signIn(context: Context, client: ChatClient): String {
        val challenge = client.googleChallenge()
        val clientId = challenge.optString("clientId")
        val nonce = challenge.optString("nonce")
        // optString yields an empty string for missing keys, so absent values fail here. The nonce
        // must be exactly 64 lowercase hex characters. On failure, require throws
        // IllegalArgumentException with this message.
        require(clientId.endsWith(".apps.googleusercontent.com") && nonce.matches(Regex("[a-f0-9]{64}"))) {
            "GOOGLE_CONFIGURATION_INVALID"
        }
        // With account filtering and auto-select both off, every Google account on the device is
        // offered, and the user must pick one.
        val option = GetGoogleIdOption.Builder()
            .setServerClientId(clientId)
            .setNonce(nonce)
            .setFilterByAuthorizedAccounts(false)
            .setAutoSelectEnabled(false)
            .build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        val response = CredentialManager.create(context).getCredential(context, request)
        // A credential that is not custom, or is not a Google ID token, is rejected with the same
        // message.
        val credential = response.credential as? CustomCredential ?: throw IllegalArgumentException("GOOGLE_CREDENTIAL_REQUIRED")
        if (credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) throw IllegalArgumentException("GOOGLE_CREDENTIAL_REQUIRED")
        val google = GoogleIdTokenCredential.createFrom(credential.data)
        return client.googleLogin(google.idToken, nonce)
    }
}
