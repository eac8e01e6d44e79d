// Stand-in for the phone's launcher (the start, not a test). It starts the chat server stand-in on the port of
// BuildConfig.CHAT_BASE_URL, then, in Robolectric (the host, which creates ChatLiveApplication from the
// manifest), opens the activity that the package manager resolves for ACTION_MAIN + CATEGORY_LAUNCHER, as a
// launcher does. It waits (30 s at most) for the first screen to show the guest name the server suggested,
// then writes <build.dir>/start/screen.png (the window drawn into a bitmap) and screen.txt (the screen's texts
// and content descriptions, one a line). README: mvn -Dchat.base.url=http://127.0.0.1:18480 test-compile exec:exec@start
package stubs.launcher

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.alneto.android.BuildConfig
import java.io.File
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import stubs.server.ChatServer

/** Runs [Launcher] through JUnit: Robolectric's sandbox is only to be had through its runner. */
fun main() {
    val result = JUnitCore().run(Launcher::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
class Launcher {
    @Test
    fun launch() {
        val base = URI(BuildConfig.CHAT_BASE_URL)
        require(base.host == "127.0.0.1" && base.port > 0) { "build with -Dchat.base.url=http://127.0.0.1:<port>, not ${BuildConfig.CHAT_BASE_URL}" }
        val server = ChatServer().apply { start(base.port) }
        try {
            val app = ApplicationProvider.getApplicationContext<android.app.Application>()
            val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
            val target = checkNotNull(app.packageManager.resolveActivity(home, 0)) { "no launcher activity" }.activityInfo
            val intent = Intent(home).setClassName(target.packageName, target.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            println("[start] ${app.javaClass.name} up, server on ${server.url()}, launching ${target.name}")
            ActivityScenario.launch<Activity>(intent).use { scenario ->
                lateinit var activity: Activity
                scenario.onActivity { activity = it }
                val deadline = System.currentTimeMillis() + 30_000
                var name: String?
                var lines: List<String>
                do {
                    ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
                    Thread.sleep(100)
                    name = server.suggestedNames.lastOrNull()
                    lines = screenText(activity.window.decorView)
                } while ((name == null || name !in lines) && System.currentTimeMillis() < deadline)
                val out = File(System.getProperty("build.dir") ?: "target", "start").apply { mkdirs() }
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                File(out, "screen.txt").writeText(lines.joinToString("\n", postfix = "\n"))
                println("[start] server suggested $name; wrote ${out.absolutePath}/screen.png and screen.txt:\n" + lines.joinToString("\n"))
                check(name != null && name in lines) { "the first screen does not show the suggested guest name ($name)" }
            }
        } finally {
            server.close()
        }
    }

    /** Texts and content descriptions of the view tree, Compose content through its semantics tree. */
    private fun screenText(view: View): List<String> = when (view) {
        is RootForTest -> semanticsText(view.semanticsOwner.rootSemanticsNode)
        else -> listOfNotNull(view.contentDescription?.toString(), (view as? TextView)?.text?.toString()) +
            ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { screenText(group.getChildAt(it)) } } ?: emptyList())
    }

    private fun semanticsText(node: SemanticsNode): List<String> {
        val config = node.config
        val own = config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() } +
            config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } +
            listOfNotNull(config.getOrElseNullable(SemanticsProperties.EditableText) { null }?.text)
        return own.filter(String::isNotBlank) + node.children.flatMap(::semanticsText)
    }
}
