package com.quavato

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quavato.network.SessionManager
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * A local server that a test controls: "METHOD /path" answers with the status and body set for it;
 * every request is kept. The app is pointed at it through anurit.api.url. As a rule, it closes
 * after each test the activities that the test started, so that none goes on into the next one.
 */
class Backend : ExternalResource() {
    val server = MockWebServer()
    private val routes = ConcurrentHashMap<String, Pair<Int, String>>()
    private val hooks = ConcurrentHashMap<String, (String) -> Unit>()
    val requests = CopyOnWriteArrayList<RecordedRequest>()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                val route = "${request.method} ${request.path!!.substringBefore('?')}"
                hooks[route]?.invoke(request.body.clone().readUtf8())
                val (code, body) = routes[route] ?: (404 to """{"error":"Not found"}""")
                return MockResponse().setResponseCode(code).setBody(body)
            }
        }
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        server.start()
        System.setProperty("anurit.api.url", server.url("/").toString())
    }

    override fun after() {
        launched.forEach { it.close() }
        launched.clear()
        server.shutdown()
    }

    operator fun set(route: String, json: String) { routes[route] = 200 to json }
    /** Runs [then] with the body when [route] is called, before it answers: the server's state moving on. */
    fun on(route: String, then: (String) -> Unit) { hooks[route] = then }
    fun fail(route: String, code: Int, body: String) { routes[route] = code to body }
    fun count(route: String) = requests.count { "${it.method} ${it.path!!.substringBefore('?')}" == route }
    fun last(route: String) = requests.last { "${it.method} ${it.path!!.substringBefore('?')}" == route }
    fun body(route: String) = last(route).body.clone().readUtf8()

    /** Signs in through the stored session, as a returning user. */
    fun signedIn(devices: String = "") {
        SessionManager(ApplicationProvider.getApplicationContext()).save("tok")
        this["GET /api/auth/me"] = """{"success":true,"user":{"id":1,"name":"Asha","email":"asha@mail.example"}}"""
        this["GET /api/devices"] = """{"success":true,"devices":[$devices]}"""
    }
}

fun device(id: Int, name: String, type: String = "pump", online: Boolean = true, power: Boolean = false, auto: Boolean = false, extra: String = "") =
    """{"id":$id,"device_uid":"ANURIT-$id","device_type":"$type","device_name":"$name","status":"${if (online) "online" else "offline"}","power":$power,"auto_mode":$auto,"capabilities":["power","timer","auto_mode"]$extra}"""

/** Runs the main looper, moving its clock on, until [done] holds: network answers come in on real time. */
fun waitUntil(timeoutMs: Long = 15000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(5)
    }
}

/** Waits until a node with [text] (or containing it) is on the screen; else shows the screen. */
fun ComposeTestRule.see(text: String, substring: Boolean = false) = try {
    waitUntil(15000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
} catch (e: ComposeTimeoutException) {
    throw AssertionError("'$text' not on the screen:\n" + onRoot().printToString(), e)
}

/** Taps the first control showing [text] once it is enabled (not while the app is busy). */
fun ComposeTestRule.tap(text: String) {
    val control = hasText(text) and hasClickAction() and isEnabled()
    see(text)
    waitUntil(15000) { onAllNodes(control).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(control).onFirst().performClick()
}
fun ComposeTestRule.type(label: String, text: String) = onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

/** Launches the app as the launcher does and waits for [text]. */
private val launched = mutableListOf<ActivityScenario<*>>()

fun ComposeTestRule.start(text: String): ActivityScenario<MainActivity> =
    ActivityScenario.launch(MainActivity::class.java).also { launched += it; see(text) }
