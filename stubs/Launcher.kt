// Launcher: starts the app on this machine, where no Android device exists. Under Robolectric it
// starts the stand-in backend (StandInBackend) on a free localhost port, writes its URL as the app's
// `backend_url`, launches MainActivity, lets it settle, prints the texts on screen and saves a
// screenshot to target/knowpal-start.png. Not a test: surefire runs it only when named,
// `mvn -B test -Dtest=Launcher`.
package com.quaravel.knowpal.stubs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quaravel.knowpal.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class Launcher {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun launch() {
        val backend = StandInBackend()
        val url = backend.start()
        ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("knowpal_store", Context.MODE_PRIVATE)
            .edit().putString("backend_url", url).commit()
        println("Stand-in backend: $url")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForIdle()
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes()
                .flatMap { it.config[SemanticsProperties.Text] }
                .forEach { println(it.text) }
            val png = File("target/knowpal-start.png").apply { parentFile?.mkdirs() }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screenshot: ${png.absolutePath}")
        }
        backend.stop()
    }
}
