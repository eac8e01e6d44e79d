// Stand-in for the part of Android that runs the services an app starts: under Robolectric startService and
// startForegroundService only record the intent. run() does what the system would with what was recorded since
// the last call: it creates each started service once (through Robolectric's ServiceController) and hands it
// every start intent in order, and destroys a service that was stopped with stopService. A service that stops
// itself is left created, as Robolectric leaves it. Tests and the start call it where the phone would have run them.
package stubs.android

import android.app.Application
import android.app.Service
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object StartedServices {
    private var app: Application? = null
    private val running = HashMap<String, ServiceController<out Service>>()
    private var startId = 0

    @Synchronized
    fun run() {
        val current = RuntimeEnvironment.getApplication()
        if (app !== current) running.clear().also { app = current }
        val recorded = shadowOf(current)
        while (true) {
            val intent = recorded.nextStartedService ?: break
            val name = intent.component?.className ?: continue
            running.getOrPut(name) { Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create() }
                .get().onStartCommand(intent, 0, ++startId)
        }
        while (true) {
            val intent = recorded.nextStoppedService ?: break
            running.remove(intent.component?.className)?.destroy()
        }
    }
}
