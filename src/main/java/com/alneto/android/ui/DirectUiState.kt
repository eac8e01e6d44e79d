/*
 * Immutable snapshot of the direct-contact screen: people, request lists, rooms, an optional
 * invite link and message, plus loading and busy flags.
 */
package com.alneto.android.ui

import com.alneto.android.data.ChatRoom

data class DirectUiState(
    val loading: Boolean = false,
    val busy: Boolean = false,
    val people: List<DirectPerson> = emptyList(),
    val incoming: List<DirectRequest> = emptyList(),
    val outgoing: List<DirectRequest> = emptyList(),
    val recent: List<DirectRequest> = emptyList(),
    val rooms: List<ChatRoom> = emptyList(),
    val inviteUrl: String? = null,
    val message: String? = null,
    val openPanelRequested: Boolean = false,
) {
    /**
     * Counts only incoming requests, so three incoming and two outgoing give 3.
     */
    val pendingCount: Int get() = incoming.size
}
