package com.alneto.android

import org.junit.Test

/** J3: app links to a room (with the call panel) at launch, and to a direct invite (with the direct panel) later. */
class LinksTest : AppHarness() {
    @Test fun roomLinkAtLaunchOpensTheRoomAndCallPanelAfterSignIn() {
        val peer = Peer.guest(server, "Badr").apply { join("coffee") }
        app.restart(link("https://rooms.example/ar/room/coffee?call=1"))
        signInAsGuest("Sara", home = false)
        waitFor("مشاركة الصوت والفيديو")
        peer.await { it.optString("type") == "presence-delta" && it.toString().contains("Sara") }
        waitUntil { visible("استراحة القهوة") }
    }

    @Test fun inviteLinkOnNewIntentJoinsTheDirectChatAndOpensDirectPanel() {
        signInAsGuest("Sara")
        val peer = Peer.guest(server, "Nour")
        val invite = peer.post("/api/direct/create").getString("inviteUrl")
        app.controller.newIntent(link("https://web.example$invite?direct=1"))
        peer.await { it.optString("type") == "direct-joined" }
        waitFor("المراسلات الخاصة")
        waitUntil { visible("Nour") }
    }
}
