/*
 * Tests AppState directly, with no screen, against a local Backend whose replies are keyed by
 * "METHOD path". Each test stores canned replies or failures, runs one AppState action, waits for
 * it to settle, then checks error, message, screen, the stored session or what the server
 * recorded. Input mistakes must be rejected at once with no request, server failures must surface
 * as readable text, and power and Auto Mode changes are judged by how many device refreshes they
 * cause.
 */
package com.quavato.core

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.quavato.Backend
import com.quavato.data.Device
import com.quavato.device
import com.quavato.network.SessionManager
import com.quavato.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules and error paths of AppState, through its real ApiClient and a local server. */
@RunWith(RobolectricTestRunner::class)
class AppStateTest {
    /**
     * JUnit builds a new test class instance for each test, so each test gets its own Backend
     * instance.
     */
    @get:Rule val backend = Backend()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Signs the server in with the given device JSON joined by commas, then waits until the new
     * AppState has loaded exactly that many devices and is no longer busy; with no arguments it
     * waits for an empty list.
     */
    private fun signedInState(vararg devices: String): AppState {
        backend.signedIn(devices.joinToString(","))
        return AppState(context).also { state -> waitUntil { state.devices.size == devices.size && !state.busy } }
    }

    /** Runs [action] and waits for it to end: busy back to false with a message or an error. */
    private fun AppState.finish(action: AppState.() -> Unit): AppState {
        action()
        // The wait relies on the action turning busy on before it returns; otherwise an error or
        // message left by an earlier call would end the wait at once.
        waitUntil { !busy && (error != null || message != null) }
        return this
    }

    @Test
    fun mistakesAreShownBeforeAnyRequest() {
        val state = AppState(context)
        // Each wrong input names the rule it breaks, e.g. a start of 80 above a stop of 20, a
        // runtime of 0 outside 1 to 1440, "9:05" without a leading zero, a trailing comma in
        // "1,3," that leaves an empty day, or a quantity of 0.
        val cases = listOf<Pair<() -> Unit, String>>(
            { state.login(" ", "secret123") } to "Email is required",
            { state.login("ravi.mail.example", "secret123") } to "Enter a valid email, e.g. user@mail.example",
            { state.signup("Ravi", "ravi@mail.example", "short") } to "Password must contain at least 8 characters",
            { state.verifyOtp("12345") } to "6 digit OTP",
            { state.forgot("ravi") } to "Valid email",
            { state.resetPassword("123456", "short") } to "Password 8+",
            { state.timer(1, 0) } to "Timer must be between 1 and 1440 minutes",
            { state.saveSettings(1, true, 80.0, 20.0, 30) } to "Start level must be below stop level (0–100%)",
            { state.saveSettings(1, true, 20.0, 80.0, 0) } to "Maximum runtime must be between 1 and 1440 minutes",
            { state.renameDevice(1, "  ") } to "Name required",
            { state.claim(" ", "pump1234", null) } to "Device ID and Device Secret are required",
            { state.addSchedule(1, "9:05", "10:00", "1") } to "Use 24-hour time, e.g. 09:05",
            { state.addSchedule(1, "09:05", "09:05", "1") } to "ON and OFF time cannot be the same",
            { state.addSchedule(1, "09:05", "10:00", "1,3,") } to "Select at least one valid day",
            { state.updateSchedule(1, 5, "24:00", "10:00", "1", true) } to "Invalid schedule time",
            { state.createOrder(7, 5, 0) } to "Invalid quantity",
            { state.createTicket("ab", "Pump does not start") } to "Subject too short",
            { state.createTicket("Pump issue", "help") } to "Message too short",
        )
        cases.forEach { (action, text) ->
            action()
            // The error is read straight after the call with no wait, so validation must set it
            // synchronously and leave busy false.
            assertEquals(text, state.error)
            assertEquals(false, state.busy)
        }
        // An empty list proves that neither building AppState nor any rejected call sent a
        // request.
        assertEquals(emptyList<String>(), backend.requests.map { it.path })
    }

    @Test
    fun serverErrorTextReachesTheScreen() {
        val state = AppState(context)
        // A 401 carries its text in "error" and a 429 in "message"; either field is shown as it
        // is.
        backend.fail("POST /api/auth/login", 401, """{"success":false,"error":"Invalid email or password"}""")
        assertEquals("Invalid email or password", state.finish { login("ravi@mail.example", "secret123") }.error)
        backend.fail("POST /api/auth/login", 429, """{"success":false,"message":"Too many tries"}""")
        assertEquals("Too many tries", state.finish { login("ravi@mail.example", "secret123") }.error)
        // A body that is not JSON falls back to the status code, and a stopped server gives the
        // fixed no-connection text.
        backend.fail("POST /api/auth/login", 502, "<html>Bad gateway</html>")
        assertEquals("Server error 502", state.finish { login("ravi@mail.example", "secret123") }.error)
        backend.server.shutdown()
        assertEquals("Server tak nahi pahunche. Phone me internet ON karo.", state.finish { login("ravi@mail.example", "secret123") }.error)
    }

    @Test
    fun unverifiedLoginContinuesOnTheOtpScreen() {
        // This 403 on login is not treated as a failure: the state moves to the OTP screen, keeps
        // the trimmed email for verification and leaves error null.
        backend.fail("POST /api/auth/login", 403, """{"success":false,"error":"Email not verified: enter the OTP sent to your email"}""")
        val state = AppState(context).finish { login(" ravi@mail.example ", "secret123") }
        assertEquals(AppScreen.OTP, state.screen)
        assertEquals("ravi@mail.example", state.pendingEmail)
        assertEquals("OTP sent", state.message)
        assertNull(state.error)
    }

    @Test
    fun rejectedStoredTokenSignsOut() {
        // A token stored before AppState is built makes it check the session with GET
        // /api/auth/me; the 401 there clears the stored token and returns to LOGIN with the
        // server's text.
        SessionManager(context).save("old")
        backend.fail("GET /api/auth/me", 401, """{"success":false,"error":"Session expired, log in again"}""")
        val state = AppState(context)
        waitUntil { state.screen == AppScreen.LOGIN }
        assertEquals("Session expired, log in again", state.error)
        assertNull(SessionManager(context).token)
    }

    @Test
    fun powerThatTheDeviceNeverConfirmsIsPolledEightTimes() {
        val state = signedInState(device(1, "Tank pump"))
        // The command is accepted but the device reply never changes, so power is never confirmed;
        // exactly 8 refreshes are made before the error, and no success message is left.
        backend["POST /api/devices/1/command"] = """{"success":true,"command_id":9}"""
        backend["GET /api/devices/1"] = """{"success":true,"device":${device(1, "Tank pump")}}"""
        state.finish { setPower(1, true) }
        assertEquals("Device did not confirm ON", state.error)
        assertNull(state.message)
        assertEquals(8, backend.count("GET /api/devices/1"))
        backend["POST /api/devices/1/command"] = """{"success":false,"error":"Device is offline"}"""
        assertEquals("Device is offline", state.finish { setPower(1, false) }.error)
    }

    @Test
    fun autoModePollingStopsAtTheFirstFailedRefresh() {
        val state = signedInState(device(1, "Tank pump"))
        backend["PUT /api/devices/1/settings"] = """{"success":true,"command_id":12}"""
        // The settings are accepted but the first device refresh fails with 500, so polling stops
        // after 1 refresh while "Auto mode enabled" stays set next to the error.
        backend.fail("GET /api/devices/1", 500, """{"error":"Device unreachable"}""")
        state.finish { saveSettings(1, true, 20.0, 80.0, 30) }
        assertEquals("Device did not confirm Auto Mode", state.error)
        assertEquals("Auto mode enabled", state.message)
        assertEquals(1, backend.count("GET /api/devices/1"))
    }

    @Test
    fun refusedRepliesCountAsFailures() {
        val state = signedInState()
        // A reply with success false counts as a failure, and its error text is shown.
        backend["POST /api/devices/1/schedules"] = """{"success":false,"error":"Too many schedules"}"""
        assertEquals("Too many schedules", state.finish { addSchedule(1, "09:05", "10:00", "1,3") }.error)
        // An order reply holding nothing but success true still ends as "Order failed".
        backend["POST /api/store/orders"] = """{"success":true}"""
        assertEquals("Order failed", state.finish { createOrder(7, 5, 1) }.error)
        backend["POST /api/store/addresses"] = """{"success":true}"""
        // A blank label is sent as "Home", and the exact key order of the body is checked too.
        state.finish { addAddress(" ", "12 MG Road", "Pune", "MH", "411001", "9876543210") }
        assertEquals("Address saved", state.message)
        assertEquals("""{"label":"Home","address_line":"12 MG Road","city":"Pune","state":"MH","pincode":"411001","phone":"9876543210"}""", backend.body("POST /api/store/addresses"))
    }

    @Test
    fun catalogFilterAndRunningTime() {
        val state = AppState(context)
        fun d(id: Int, type: String) = Device(id, "U$id", "D$id", type, online = true, power = true, capabilities = emptyList())
        // Types are mixed case and "Pump" still counts as a pump, so the filter ignores case;
        // "other" keeps every device that is not a pump, here the fan, light and heater.
        state.devices = listOf(d(1, "Pump"), d(2, "fan"), d(3, "light"), d(4, "heater"))
        assertEquals(listOf(1, 2, 3, 4), state.devicesInCatalog().map { it.id })
        state.openCatalog("fan")
        assertEquals(listOf(2), state.devicesInCatalog().map { it.id })
        state.catalogFilter = "other"
        assertEquals(listOf(2, 3, 4), state.devicesInCatalog().map { it.id })

        // From 10:00:00.000 to 10:01:30.500 is 90.5 seconds, counted as 90; an offline device, a
        // start after now, or a start that cannot be parsed each give 0 instead of a negative or
        // failing result.
        val now = java.time.Instant.parse("2026-12-17T10:01:30.500Z").toEpochMilli()
        val running = d(1, "pump").copy(powerStartedAt = "2026-12-17T10:00:00.000Z")
        assertEquals(90L, state.runningSeconds(running, now))
        assertEquals(0L, state.runningSeconds(running.copy(online = false), now))
        assertEquals(0L, state.runningSeconds(running.copy(powerStartedAt = "2026-12-17T10:05:00.000Z"), now))
        assertEquals(0L, state.runningSeconds(running.copy(powerStartedAt = "10:00"), now))
    }
}
