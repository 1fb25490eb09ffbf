package com.quavato

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: Robolectric hosts the real MainActivity, as a phone would. Each screen's texts are
 * printed and the screen is saved as target/screen.png. Lines on standard input are a person's
 * hand: "tap TEXT", "type LABEL=TEXT", "back"; the run ends with the input. Started by start.sh.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[$it]" })) +
            node.children.flatMap { texts(it) }

    /** Lets the app and the server answer until the screen stops changing. */
    private fun settle(): List<String> {
        var last = emptyList<String>()
        var same = 0
        while (same < 8) {
            rule.waitForIdle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(60)
            val now = texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
            if (now == last) same++ else same = 0
            last = now
        }
        return last
    }

    @Test
    fun run() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        val input = System.`in`.bufferedReader()
        while (true) {
            println("---- screen ----\n" + settle().joinToString("\n"))
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("(saved target/screen.png) > ")
            val line = input.readLine()?.trim() ?: break
            runCatching {
                when {
                    line.startsWith("tap ") -> rule.onAllNodes(hasText(line.drop(4)) and hasClickAction()).onFirst().apply { runCatching { performScrollTo() } }.performClick()
                    line.startsWith("type ") -> line.drop(5).split("=", limit = 2).let { (label, text) ->
                        rule.onNode(hasSetTextAction() and hasText(label)).apply { runCatching { performScrollTo() } }.performTextReplacement(text)
                    }
                    line == "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                    else -> println("say: tap TEXT | type LABEL=TEXT | back")
                }
            }.onFailure { println("could not: ${it.message?.lines()?.first()}") }
        }
    }
}
