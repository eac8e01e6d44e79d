// Stand-in for the push service's delivery to the phone (Play services, missing under Robolectric). deliver()
// does what Play services does with a data message: it resolves the service for
// com.google.firebase.MESSAGING_EVENT in the app's manifest (the app's own outranks the library's default one),
// creates it through Robolectric's ServiceController and hands it the message intent
// (FirebaseMessagingService.handleIntent, which builds the RemoteMessage and calls onMessageReceived on this
// thread), then destroys it.
package stubs.android

import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import java.util.UUID
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

object PushDelivery {
    fun deliver(data: Map<String, String>) {
        val app = RuntimeEnvironment.getApplication()
        val target = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName)
        val name = app.packageManager.resolveService(target, 0)!!.serviceInfo.name
        val message = Intent("com.google.android.c2dm.intent.RECEIVE")
            .putExtra("google.message_id", "0:" + UUID.randomUUID())
        data.forEach { (key, value) -> message.putExtra(key, value) }
        val controller = Robolectric.buildService(Class.forName(name).asSubclass(FirebaseMessagingService::class.java), message).create()
        controller.get().handleIntent(message)
        controller.destroy()
    }
}
