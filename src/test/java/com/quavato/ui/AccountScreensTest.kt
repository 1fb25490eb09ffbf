/*
 * Drives the signed-in account screens through the real app with the compose rule, while Backend
 * supplies replies and records requests. Each test starts on a tab, taps and types as a user
 * would, and checks the visible text or the stored session.
 */
package com.quavato.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso.pressBack
import com.quavato.Backend
import com.quavato.device
import com.quavato.network.SessionManager
import com.quavato.see
import com.quavato.start
import com.quavato.tap
import com.quavato.type
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val backend = Backend()

    @Test
    fun sendATicketButNotWithAShortSubject() {
        backend.signedIn()
        backend["GET /api/support/tickets"] = """{"success":true,"tickets":[]}"""
        backend["POST /api/support/tickets"] = """{"success":true}"""
        // After the ticket POST the list reply is swapped for one holding the new ticket, so it
        // appears only once a ticket is sent; the first SEND with "ab" is rejected by the app.
        backend.on("POST /api/support/tickets") {
            backend["GET /api/support/tickets"] = """{"success":true,"tickets":[{"id":3,"user_id":1,"subject":"Pump issue","message":"m","status":"open","created_at":"2026-12-17"}]}"""
        }
        rule.start("Support")
        rule.tap("Support")
        rule.type("Subject", "ab")
        rule.type("Message", "Pump does not start")
        rule.tap("SEND")
        rule.see("Subject too short")
        rule.type("Subject", "Pump issue")
        rule.tap("SEND")
        rule.see("Ticket sent")
        // The status and the creation day are joined by two spaces and a bullet.
        rule.see("open  •  2026-12-17")
    }

    @Test
    fun switchTheLanguageOnTheProfile() {
        backend.signedIn(device(1, "Tank pump"))
        rule.start("Profile")
        rule.tap("Profile")
        rule.see("asha@mail.example")
        rule.see("1 device(s) connected")
        rule.tap("हिन्दी")
        rule.see("पूरी ऐप इसी भाषा में दिखेगी")
        // Going back to the home screen shows its title in Hindi, so the choice applies to the
        // whole app and not only to the profile.
        pressBack()
        rule.see("आपका स्मार्ट घर")
    }

    @Test
    fun logOutBackToLogin() {
        backend.signedIn()
        rule.start("Profile")
        rule.tap("Profile")
        rule.tap("LOG OUT")
        rule.see("Login")
        assertNull(SessionManager(ApplicationProvider.getApplicationContext()).token)
    }

    @Test
    fun warrantyActiveExpiredOrNone() {
        // One device's warranty ends far ahead, one ended in the past and one has none, giving one
        // row for each state.
        backend.signedIn(listOf(
            device(1, "Tank pump", extra = ""","warranty_start":"2026-01-01","warranty_end":"2999-01-01""""),
            device(2, "Hall light", extra = ""","warranty_start":"2019-01-01","warranty_end":"2020-01-01""""),
            device(3, "Fan"),
        ).joinToString(","))
        rule.start("Warranty")
        rule.tap("Warranty")
        rule.see("Active")
        rule.see("Expired")
        rule.see("No warranty")
    }
}
