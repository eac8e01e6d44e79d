/*
 * Checks that incoming call room IDs are direct rooms and cleans caller names for display.
 */
package com.alneto.android.data

object IncomingCallRules {
    private val directRoom = Regex("direct-[a-f0-9]{24}")

    fun validRoom(room: String?): Boolean = room != null && directRoom.matches(room)

    /**
     * Drops control characters, trims, and keeps at most 60 characters; a blank result becomes a
     * fixed placeholder.
     */
    fun callerName(raw: String?): String = raw.orEmpty().filterNot(Char::isISOControl).trim().take(60).ifBlank { "شخص متصل" }
}
