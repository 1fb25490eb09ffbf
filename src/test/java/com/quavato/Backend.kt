package com.quavato

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quavato.network.SessionManager
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf

/**
 * A local server that a test controls: "METHOD /path" answers with the status and body set for it;
 * every request is kept. The app is pointed at it through anurit.api.url.
 */
class Backend {
    val server = MockWebServer()
    private val routes = ConcurrentHashMap<String, Pair<Int, String>>()
    val requests = CopyOnWriteArrayList<RecordedRequest>()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                val (code, body) = routes["${request.method} ${request.path!!.substringBefore('?')}"] ?: (404 to """{"error":"Not found"}""")
                return MockResponse().setResponseCode(code).setBody(body)
            }
        }
        server.start()
        System.setProperty("anurit.api.url", server.url("/").toString())
    }

    operator fun set(route: String, json: String) { routes[route] = 200 to json }
    fun fail(route: String, code: Int, body: String) { routes[route] = code to body }
    fun count(route: String) = requests.count { "${it.method} ${it.path!!.substringBefore('?')}" == route }
    fun last(route: String) = requests.last { "${it.method} ${it.path!!.substringBefore('?')}" == route }

    /** Signs in through the stored session, as a returning user. */
    fun signedIn(devices: String = "") {
        SessionManager(ApplicationProvider.getApplicationContext()).save("tok")
        this["GET /api/auth/me"] = """{"success":true,"user":{"id":1,"name":"Asha","email":"asha@mail.example"}}"""
        this["GET /api/devices"] = """{"success":true,"devices":[$devices]}"""
    }
}

fun device(id: Int, name: String, type: String = "pump", online: Boolean = true, power: Boolean = false, extra: String = "") =
    """{"id":$id,"device_uid":"ANURIT-$id","device_type":"$type","device_name":"$name","status":"${if (online) "online" else "offline"}","power":$power,"capabilities":["power","timer","auto_mode"]$extra}"""

/** Runs the main looper, moving its clock on, until [done] holds: network answers come in on real time. */
fun waitUntil(timeoutMs: Long = 15000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(5)
    }
}

/** Waits until a node with [text] (or containing it) is on the screen. */
fun ComposeTestRule.see(text: String, substring: Boolean = false) =
    waitUntil(15000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Launches the app as the launcher does and waits for [text]. */
fun ComposeTestRule.start(text: String) {
    ActivityScenario.launch(MainActivity::class.java)
    see(text)
}
