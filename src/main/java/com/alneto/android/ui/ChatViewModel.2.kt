package com.alneto.android.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alneto.android.data.ChatClient
import com.alneto.android.data.ChatRoom
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

class ChatViewModel(application: Application) : AndroidViewModel(application) {

    private val client = ChatClient(application)
    private val mutableState = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = mutableState.asStateFlow()
    private val mutableDirect = MutableStateFlow(DirectUiState())
    private var peopleSearchJob: Job? = null
    private var peopleSearchQuery: String? = null
    private val mutablePersonal = MutableStateFlow(PersonalHubState())
    // Results are only applied if this value is unchanged since the request started.
    private var identityEpoch = 0L

    fun refreshPersonal() {
        val current = mutableState.value
        // Only one overview load runs at a time, and logged-out users never load one.
        if (!current.loggedIn || mutablePersonal.value.loading) return
        viewModelScope.launch {
            // The epoch is read inside the coroutine, so a change made before it starts still
            // counts as the same identity.
            val epoch = identityEpoch
            mutablePersonal.update { it.copy(loading = true, error = null) }
            runCatching { client.personalOverview() }.onSuccess { data ->
                if (epoch != identityEpoch) return@onSuccess
                val friendsArray = data.optJSONArray("friends")
                // A missing "friends" array counts as length 0 and gives an empty list.
                val friends = (0 until (friendsArray?.length() ?: 0)).mapNotNull { index ->
                    val object_ = friendsArray?.optJSONObject(index) ?: return@mapNotNull null
                    val key = object_.optString("key")
                    // Friends whose key is not exactly 20 lowercase hex characters are dropped.
                    // Other fields are kept but capped or nulled.
                    if (!key.matches(Regex("[a-f0-9]{20}"))) return@mapNotNull null
                    SavedFriend(
                        key,
                        object_.optString("nickname").take(60),
                        object_.optBoolean("online"),
                        object_.optString("siteKey")
                            .takeIf { Regex("[a-f0-9]{20}").matches(it) },
                        object_.optString("room")
                            .takeIf { value -> value.matches(Regex("direct-[a-f0-9]{24}")) }
                    )
                }
                mutablePersonal.update {
                    it.copy(
                        loading = false,
                        favorites = parseRooms(data, "favorites"),
                        recent = parseRooms(data, "recent"),
                        conversations = parseRooms(data, "conversations"),
                        friends = friends
                    )
                }
            }.onFailure { error ->
                if (epoch != identityEpoch) return@onFailure
                mutablePersonal.update {
                    it.copy(loading = false, error = error.message ?: "تعذر تحميل بيانات حسابك")
                }
            }
        }
    }

    private fun parseRooms(data: JSONObject, key: String): List<ChatRoom> {
        val array = data.optJSONArray(key)
        // A missing array gives an empty list, and entries that are not JSON objects are skipped.
        return (0 until (array?.length() ?: 0)).mapNotNull { index ->
            array?.optJSONObject(index)?.let { ChatRoom.fromJson(it) }
        }
    }

    fun toggleFavorite(slug: String) {
        val current = mutableState.value
        if (!current.loggedIn || mutablePersonal.value.busy) return
        // The new state is the inverse of what the current favorites list shows when the tap
        // happens.
        val isFavorite = mutablePersonal.value.favorites.any { it.slug == slug }
        // Busy is set before launching, so repeated taps are ignored until the request settles.
        mutablePersonal.update { it.copy(busy = true) }
        viewModelScope.launch {
            val epoch = identityEpoch
            runCatching { client.setFavorite(slug, !isFavorite) }.onSuccess {
                if (epoch != identityEpoch) return@onSuccess
                mutablePersonal.update { it.copy(busy = false) }
                // Busy is cleared first because the list is reloaded from the server, not edited
                // locally.
                refreshPersonal()
            }.onFailure { error ->
                if (epoch != identityEpoch) return@onFailure
                mutablePersonal.update { it.copy(busy = false, error = error.message) }
            }
        }
    }

    fun searchPeople(query: String) {
        // Cut to 60 characters before trimming, so the result is never longer than 60.
        val normalized = query.take(60).trim()
        peopleSearchQuery = normalized
        peopleSearchJob?.cancel()
        peopleSearchJob = viewModelScope.launch {
            // Wait for a running direct load to finish, polling at most 60 times.
            var attempts = 0
            while (mutableDirect.value.loading && attempts < 60) {
                attempts += 1
                // 60 polls of 50 ms give a wait of at most about 3 seconds.
                delay(50)
            }
            // Only refresh if no newer query has been requested meanwhile.
            if (peopleSearchQuery == normalized) refreshDirect()
        }
    }
}
