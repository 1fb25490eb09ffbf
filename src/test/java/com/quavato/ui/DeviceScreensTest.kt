/*
 * Exercises the device list, add-device and pump detail screens through the real app. signIn gives
 * a pump, a light and a fan, plus detail, settings and timer replies for the pump; tests then
 * override replies and use Backend.on hooks to change later replies once a command arrives, so the
 * app's polling sees the device react. Checks cover the visible text and the exact bodies sent to
 * the server.
 */
package com.quavato.ui

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.wifi.WifiManager
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso.pressBack
import com.google.zxing.client.android.Intents
import com.quavato.Backend
import com.quavato.device
import com.quavato.see
import com.quavato.start
import com.quavato.tap
import com.quavato.type
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class DeviceScreensTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val backend = Backend()
    /**
     * Builds the pump's detail reply with a water level of 64 and the given start time, which is
     * empty by default.
     */
    private fun pump(power: Boolean = false, name: String = "Tank pump", auto: Boolean = false, started: String = "") =
        """{"success":true,"device":${device(1, name, power = power, auto = auto, extra = ""","water_level":64.0,"power_started_at":"$started"""")}}"""

    @Before
    fun signIn() {
        backend.signedIn(listOf(device(1, "Tank pump"), device(2, "Hall light", "light"), device(3, "Bedroom fan", "fan")).joinToString(","))
        backend["GET /api/devices/1"] = pump()
        // The stop level of 90 is what openPump waits for to know the settings have loaded.
        backend["GET /api/devices/1/settings"] = """{"success":true,"settings":{"device_id":1,"auto_mode":0,"low_start_level":20,"target_stop_level":90,"max_run_minutes":60}}"""
        // A timer reply without a timer means none is running.
        backend["GET /api/devices/1/timer"] = """{"success":true}"""
    }

    // Settled once the settings are in (Stop % 90).
    private fun openPump() { rule.start("Tank pump"); rule.tap("Tank pump"); rule.see("PUMP STOPPED"); rule.see("90") }
    /**
     * Returns the scenario from start so a test can deliver activity results to it.
     */
    private fun openAdd() = rule.start("Add").also { rule.tap("Add"); rule.see("Add device") }
    /**
     * Fails unless the Device ID field holds exactly value.
     */
    private fun idField(value: String) = rule.onNode(hasSetTextAction() and hasText("Device ID")).assert(hasText(value))

    @Test
    fun filterTheListAndOpenADevice() {
        openPump()
        pressBack()
        rule.see("My Devices")
        // The Fan filter keeps the fan and hides the pump.
        rule.tap("Fan")
        rule.see("Bedroom fan")
        rule.onAllNodesWithText("Tank pump").assertCountEquals(0)
        rule.tap("Bedroom fan")
        rule.see("TURN ON")
    }

    @Test
    fun claimADeviceButNotWithoutItsPassword() {
        backend["POST /api/devices/claim"] = """{"success":true,"message":"Device added","device":${device(4, "Porch light", "light")}}"""
        openAdd()
        // The ID is typed with spaces and sent trimmed; Add stays disabled until a password is
        // present, and a blank custom name is left out of the body.
        rule.type("Device ID", " ANURIT-4 ")
        rule.onNode(hasText("Add") and hasClickAction()).assertIsNotEnabled()
        rule.type("Device password", "s3cret")
        rule.type("Custom name", " ")
        rule.tap("Add")
        rule.see("Device added")
        assertEquals("""{"device_uid":"ANURIT-4","device_secret":"s3cret"}""", backend.body("POST /api/devices/claim"))
    }

    @Test
    fun findNearbyDevicesFromServerScanAndAccessPoint() {
        // Nearby devices come from three places: the server's lowercase uid shown in upper case, a
        // matching access point in the Wi-Fi scan and the SSID the phone is connected to; the
        // "Neighbour" access point is not listed.
        backend["GET /api/devices/nearby"] = """{"success":true,"devices":[{"device_uid":"anurit-2b2b"}]}"""
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val wifi = shadowOf(app.getSystemService(WifiManager::class.java))
        wifi.setScanResults(listOf(ShadowScanResult.newInstance("ANURIT-3C3C", "00:11", "", -50, 2412), ShadowScanResult.newInstance("Neighbour", "00:12", "", -60, 2412)))
        wifi.setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("ANURIT-4D4D") })
        openAdd()
        rule.tap("FIND NEARBY DEVICE")
        rule.see("ANURIT-2B2B")
        listOf("ANURIT-3C3C", "ANURIT-4D4D").forEach { rule.see(it) }
        rule.onAllNodesWithText("NEIGHBOUR").assertCountEquals(0)
        // Tapping a found device copies its name into the Device ID field.
        rule.tap("ANURIT-3C3C")
        idField("ANURIT-3C3C")
    }

    @Test
    fun handTheHomeWifiToTheDevicePage() {
        // A second server plays the device's setup page with one 200 reply, and the system
        // property points the app at it.
        val page = MockWebServer().apply { enqueue(MockResponse().setResponseCode(200)); start() }
        System.setProperty("anurit.device.url", page.url("/save").toString())
        openAdd()
        rule.type("Ghar / hotspot WiFi name", "HomeNet")
        rule.type("Us WiFi ka password", "p&ss word")
        rule.tap("SEND WIFI TO DEVICE")
        rule.see("WiFi device ko mil gaya. Phone 4G/ghar WiFi pe wapas jao, phir ADD.")
        // The form is URL encoded: "&" becomes %26 and the space becomes "+".
        assertEquals("ssid=HomeNet&pass=p%26ss+word", page.takeRequest().body.readUtf8())
    }

    @Test
    fun scannedLabelFillsTheId() {
        val scenario = openAdd()
        rule.tap("SCAN")
        scenario.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, " ANURIT-7Q7Q\n"))
        }
        idField("ANURIT-7Q7Q")
    }

    @Test
    fun powerOnAndOffWithConfirmation() {
        // The device reports that it started 3 seconds before the command; the running time counts on from there.
        val format = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSX").withZone(ZoneOffset.UTC)
        backend["POST /api/devices/1/command"] = """{"success":true,"command_id":9}"""
        // The hook tells ON from OFF by whether the body holds the quoted word "on", and each
        // command sets the next device reply with that power and a start 3 seconds before now.
        backend.on("POST /api/devices/1/command") { backend["GET /api/devices/1"] = pump(power = "\"on\"" in it, started = format.format(Instant.now().minusSeconds(3))) }
        openPump()
        rule.tap("TURN ON")
        rule.see("Pump is ON")
        rule.see("PUMP RUNNING")
        // With the 3 second head start the first reading is between 0:00:03 and 0:00:09, and the
        // next check needs the clock to pass 10 seconds.
        rule.see("Running: 0:00:0", substring = true)
        rule.see("Running: 0:00:1", substring = true)
        rule.tap("TURN OFF")
        rule.see("Pump is OFF")
        rule.see("PUMP STOPPED")
        rule.onAllNodesWithText("Running:", substring = true).assertCountEquals(0)
    }

    @Test
    fun startAndCancelATimer() {
        val ends = "2026-12-17T10:15:00.000Z"
        backend["POST /api/devices/1/command"] = """{"success":true,"command_id":9,"timer_expires_at":"$ends"}"""
        backend.on("POST /api/devices/1/command") { body ->
            val on = "timer_on" in body
            backend["GET /api/devices/1"] = pump(power = on)
            // The timer reply follows the last command: an active timer after timer_on, none after
            // cancelling.
            backend["GET /api/devices/1/timer"] = if (on) """{"success":true,"timer":{"id":3,"device_id":1,"command_id":9,"expires_at":"$ends","active":1,"created_at":"x"}}""" else """{"success":true}"""
        }
        openPump()
        rule.onNodeWithContentDescription("Increase timer").performClick()
        rule.tap("START TIMER")
        rule.see("Timer ends $ends")
        // A single press of "Increase timer" makes the request ask for 11 minutes.
        assertEquals("""{"command":"timer_on","duration_minutes":11}""", backend.body("POST /api/devices/1/command"))
        rule.tap("CANCEL TIMER")
        rule.see("Timer cancelled")
        rule.onAllNodesWithText("Timer ends $ends").assertCountEquals(0)
    }

    @Test
    fun saveAutoModeLevelsButNotEqualOnes() {
        backend["PUT /api/devices/1/settings"] = """{"success":true,"settings":{"device_id":1,"auto_mode":1,"low_start_level":30,"target_stop_level":85,"max_run_minutes":45},"command_id":12}"""
        backend.on("PUT /api/devices/1/settings") { backend["GET /api/devices/1"] = pump(auto = true) }
        openPump()
        // Equal start and stop levels of 50 are rejected with the level rule's text.
        rule.type("Start %", "50")
        rule.type("Stop %", "50")
        rule.tap("SAVE")
        rule.see("Start level must be below stop level (0–100%)")
        rule.onNode(isToggleable()).performClick()
        rule.type("Start %", "30")
        rule.type("Stop %", "85")
        rule.type("Max run (min)", "45")
        rule.tap("SAVE")
        rule.see("Auto mode is ON")
        // Levels are sent as decimals and the run limit as a whole number, with auto_mode taken
        // from the toggle.
        assertEquals("""{"auto_mode":true,"low_start_level":30.0,"target_stop_level":85.0,"max_run_minutes":45}""", backend.body("PUT /api/devices/1/settings"))
    }

    @Test
    fun renameTheDevice() {
        backend["PATCH /api/devices/1"] = pump(name = "Roof pump")
        openPump()
        rule.tap("RENAME")
        // The typed name is padded with spaces and sent trimmed, and the name field closes after
        // saving.
        rule.type("Custom name", "  Roof pump ")
        rule.tap("SAVE")
        rule.see("Name saved")
        rule.see("Roof pump")
        rule.onAllNodesWithText("Custom name").assertCountEquals(0)
        assertEquals("""{"device_name":"Roof pump"}""", backend.body("PATCH /api/devices/1"))
    }

    @Test
    fun removeTheDevice() {
        backend["DELETE /api/devices/1"] = """{"success":true,"message":"Device removed"}"""
        // After the delete, the device lookup answers 404, so a refresh cannot bring the pump
        // back; the delete must be sent only once.
        backend.on("DELETE /api/devices/1") { backend.fail("GET /api/devices/1", 404, """{"error":"Device not found"}""") }
        openPump()
        rule.tap("REMOVE DEVICE")
        rule.see("Device removed")
        rule.onAllNodesWithText("Tank pump").assertCountEquals(0)
        assertTrue(backend.count("DELETE /api/devices/1") == 1)
    }
}
