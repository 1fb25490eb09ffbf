/*
 * Drives the app's Compose UI under Robolectric against a stubbed backend that is signed in with
 * one device, covering store checkout, schedule create, pause and delete, and device history. Each
 * test registers JSON responses keyed by method and path before starting the app. It uses on(...)
 * callbacks to replace a GET response after a write, so the screen's next reload shows the new
 * state. Tests then tap and type through screens and assert both the visible text and the JSON
 * bodies the app sent.
 */
package com.quavato.ui

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso.pressBack
import com.quavato.Backend
import com.quavato.device
import com.quavato.see
import com.quavato.start
import com.quavato.tap
import com.quavato.type
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreAndAutomationTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Device 1, named "Tank pump", is the only device; openSchedules and every schedule, event and
     * command path depend on this id.
     */
    @get:Rule val backend = Backend().apply { signedIn(device(1, "Tank pump")) }

    @Test
    fun addAnAddressAndOrder() {
        val address = """{"id":7,"label":"Home","address_line":"12 MG Road","city":"Pune","state":"MH","pincode":"411001","phone":"9876543210"}"""
        val order = """{"id":42,"user_id":1,"address_id":7,"status":"placed","total_paise":179800,"payment_status":"pending","created_at":"2026-12-17"}"""
        backend["GET /api/store/products"] = """{"success":true,"products":[{"id":5,"sku":"SW","name":"Smart Switch","description":"One switch","price_paise":89900,"stock":3,"device_type":"light"}]}"""
        // The address list starts empty; the callback below swaps in the saved address with id 7,
        // which the order body must then reference as address_id.
        backend["GET /api/store/addresses"] = """{"success":true,"addresses":[]}"""
        backend["POST /api/store/addresses"] = """{"success":true,"address":$address}"""
        backend.on("POST /api/store/addresses") { backend["GET /api/store/addresses"] = """{"success":true,"addresses":[$address]}""" }
        backend["POST /api/store/orders"] = """{"success":true,"order":$order}"""
        backend["GET /api/store/orders"] = """{"success":true,"orders":[$order]}"""
        rule.start("Store")
        rule.tap("Store")
        rule.see("Smart Switch")
        rule.type("Street address", "12 MG Road")
        rule.type("City", "Pune")
        rule.type("State", "MH")
        rule.type("Pincode (6 digits)", "411001")
        rule.type("Phone (10 digits)", "9876543210")
        rule.tap("SAVE ADDRESS")
        rule.see("Address saved")
        // One tap of + must bring the quantity to 2, as the asserted order body shows; 2 × 89900
        // paise matches the stubbed total of 179800.
        rule.tap("+")
        rule.tap("ORDER")
        rule.see("Order #42 created")
        assertEquals("""{"address_id":7,"items":[{"product_id":5,"qty":2}]}""", backend.body("POST /api/store/orders"))
        rule.tap("Orders")
        // The total of 179800 paise, divided by 100, is shown as ₹1798, followed by the payment
        // status.
        rule.see("₹1798  •  pending")
        // Going back from the orders screen must land on the store screen's heading.
        pressBack()
        rule.see("ANURIT STORE")
    }

    /**
     * Despite its name, this only stubs device 1's detail and opens that device's screen; callers
     * then tap SCHEDULE or HISTORY themselves.
     */
    private fun openSchedules() {
        backend["GET /api/devices/1"] = """{"success":true,"device":${device(1, "Tank pump")}}"""
        rule.start("Tank pump")
        rule.tap("Tank pump")
    }

    @Test
    fun addPauseAndDeleteASchedule() {
        // Passing null gives an empty list, 1 an enabled schedule and 0 a paused one, so each
        // write's callback decides what the following reload shows.
        fun schedules(enabled: Int?) = """{"success":true,"schedules":[${enabled?.let { """{"id":5,"device_id":1,"enabled":$it,"on_time":"08:00","off_time":"08:10","days":"1,2,3,4,5,6,7"}""" } ?: ""}]}"""
        backend["GET /api/devices/1/schedules"] = schedules(null)
        backend["POST /api/devices/1/schedules"] = """{"success":true}"""
        backend["PATCH /api/devices/1/schedules/5"] = """{"success":true}"""
        backend["DELETE /api/devices/1/schedules/5"] = """{"success":true}"""
        backend.on("POST /api/devices/1/schedules") { backend["GET /api/devices/1/schedules"] = schedules(1) }
        backend.on("PATCH /api/devices/1/schedules/5") { backend["GET /api/devices/1/schedules"] = schedules(0) }
        backend.on("DELETE /api/devices/1/schedules/5") { backend["GET /api/devices/1/schedules"] = schedules(null) }
        openSchedules()
        rule.tap("SCHEDULE")
        rule.see("No schedules yet.")
        rule.tap("SAVE SCHEDULE")
        rule.see("Schedule saved")
        // Days "1,2,3,4,5,6,7" are expected to render as Mon through Sun.
        rule.see("Mon Tue Wed Thu Fri Sat Sun")
        rule.onNode(isToggleable()).performClick()
        rule.see("Schedule paused")
        rule.see("Paused")
        // The toggle resends the whole schedule with enabled set to false, not only the flag.
        assertEquals("""{"on_time":"08:00","off_time":"08:10","days":"1,2,3,4,5,6,7","enabled":false}""", backend.body("PATCH /api/devices/1/schedules/5"))
        rule.tap("Delete")
        rule.see("Schedule deleted")
        rule.see("No schedules yet.")
        pressBack()
        // Back from the schedule screen returns to the device screen, identified by its power
        // button.
        rule.see("TURN ON")
    }

    @Test
    fun seeEventsAndCommands() {
        backend["GET /api/devices/1/events"] = """{"success":true,"events":[{"id":1,"device_id":1,"event_type":"power_on","event_data":"app","created_at":"2026-12-17T08:00"}]}"""
        backend["GET /api/devices/1/commands"] = """{"success":true,"commands":[{"id":9,"device_id":1,"command":"timer_on","status":"done","created_at":"2026-12-17T08:00"}]}"""
        openSchedules()
        rule.tap("HISTORY")
        rule.see("power_on")
        // The command name and its status are shown joined by a bullet separator.
        rule.see("timer_on  •  done")
    }
}
