package ru.calrabex.diary

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Files
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.calrabex.diary.stubs.AiServerStandIn
import ru.calrabex.diary.stubs.HealthConnectStandIn
import ru.calrabex.diary.stubs.UpdateServerStub

/**
 * The app's start (README: `mvn -B test -Dtest=DiaryStart`). Robolectric is the host: it runs
 * DiaryApplication and MainActivity with the stand-ins of stubs/ serving the AI, update and
 * Health Connect parts, lets the first screen settle, prints the texts on it and writes a
 * screenshot to target/start.png. It does the host's part and no more.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi", application = DiaryApplication::class)
class DiaryStart {
    companion object {
        private lateinit var ai: AiServerStandIn
        private lateinit var updates: UpdateServerStub

        @BeforeClass @JvmStatic fun startStandIns() {
            ai = AiServerStandIn()
            updates = UpdateServerStub(Files.createTempDirectory("updates").toFile())
            System.setProperty("ru.calrabex.diary.ai.server", ai.url)
            System.setProperty("diary.updates.server", updates.address)
        }

        @AfterClass @JvmStatic fun stopStandIns() {
            ai.close()
            updates.close()
        }
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        HealthConnectStandIn.install(ApplicationProvider.getApplicationContext())
        rule.waitForIdle()
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
        texts(rule.onRoot().fetchSemanticsNode()).forEach(::println)
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start.png")
    }
}
