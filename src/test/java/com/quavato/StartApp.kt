package com.quavato

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.wifi.WifiManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.client.android.Intents
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowScanResult

/**
 * The start: Robolectric hosts the real MainActivity, as a phone would. Each screen's texts are
 * printed and the screen is saved as target/screen.png. Lines on standard input are a person's
 * hand and the phone's answers: "tap TEXT", "tapn N TEXT", "type LABEL=TEXT", "switch N",
 * "time HH:MM", "networks NAME,NAME", "scan TEXT", "back"; the run ends with the input. The user
 * allows the permissions that the screens ask for. Started by start.sh.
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

    /** Lets the app and the server answer, as their clocks move on, until the screen stops changing. */
    private fun settle(): List<String> {
        var last = emptyList<String>()
        var same = 0
        while (same < 8) {
            rule.waitForIdle()
            rule.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(60)
            val now = texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
            if (now == last) same++ else same = 0
            last = now
        }
        return last
    }

    /**
     * Taps the [n]-th control on the screen that shows [text] or is named so. A list is first
     * scrolled to the text when it is not on screen yet, then moved on half its height at a time,
     * as a swipe would, until there are [n]. The tap reaches a control at a list's edge too.
     */
    private fun tap(text: String, n: Int = 1) {
        val control = (hasText(text) or hasContentDescription(text)) and hasClickAction() and isEnabled()
        val lists = rule.onAllNodes(hasScrollToNodeAction())
        if (rule.onAllNodes(control).fetchSemanticsNodes().isEmpty()) lists.fetchSemanticsNodes().indices.forEach { runCatching { lists[it].performScrollToNode(control) } }
        var swipes = 0
        while (rule.onAllNodes(control).fetchSemanticsNodes().size < n && swipes++ < 30) {
            lists.fetchSemanticsNodes().forEachIndexed { i, list -> lists[i].performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, list.size.height / 2f) } }
        }
        rule.onAllNodes(control)[n - 1].performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun run() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The user answers Allow when a screen asks for a permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)
        // A phone's Wi-Fi answers a scan with an empty list until access points are in reach.
        val wifi = shadowOf(app.getSystemService(WifiManager::class.java)).apply { setScanResults(emptyList()) }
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
                    line.startsWith("tap ") -> tap(line.drop(4))
                    line.startsWith("tapn ") -> line.drop(5).split(" ", limit = 2).let { (n, text) -> tap(text, n.toInt()) }
                    line.startsWith("type ") -> line.drop(5).split("=", limit = 2).let { (label, text) ->
                        rule.onNode(hasSetTextAction() and hasText(label)).apply { runCatching { performScrollTo() } }.performTextReplacement(text)
                    }
                    line.startsWith("switch ") -> rule.onAllNodes(isToggleable())[line.drop(7).toInt() - 1].performClick()
                    line.startsWith("time ") -> line.drop(5).split(":").let { (h, m) ->
                        val picker = (ShadowDialog.getLatestDialog() as? TimePickerDialog)?.takeIf { it.isShowing }
                        checkNotNull(picker) { "no time picker is open" }.apply { updateTime(h.toInt(), m.toInt()) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                    }
                    line.startsWith("networks ") -> wifi.setScanResults(line.drop(9).split(",").map { ShadowScanResult.newInstance(it.trim(), "02:00:00:00:00:00", "", -50, 2412) })
                    // The camera's reading of the QR label, as the scanner activity would return it.
                    line.startsWith("scan ") -> scenario.onActivity {
                        shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, line.drop(5)))
                    }
                    line == "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                    else -> println("say: tap TEXT | tapn N TEXT | type LABEL=TEXT | switch N | time HH:MM | networks NAME,NAME | scan TEXT | back")
                }
            }.onFailure { println("could not: ${it.message?.lines()?.first()}") }
        }
    }
}
