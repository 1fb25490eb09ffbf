/*
 * Two Robolectric tests start the real MainActivity against the Backend rule's local server. With
 * no stored token the login form shows. With a stored token that the server accepts, the dashboard
 * shows the device counts.
 */
package com.quavato

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val backend = Backend()

    @Test
    fun withoutTokenShowsLogin() {
        // start launches the activity and waits up to 15 seconds for the given text to appear.
        rule.start("ANURIT")
        listOf("SMART", "Email", "Password", "Login").forEach { rule.onNodeWithText(it).assertIsDisplayed() }
    }

    @Test
    fun acceptedTokenShowsDashboardCounts() {
        // The joined device objects become the devices array of GET /api/devices.
        backend.signedIn(listOf(device(1, "Tank pump", power = true), device(2, "Hall light", "light"), device(3, "Fan", "fan", online = false, power = true)).joinToString(","))
        rule.start("Hall light")
        // 3 devices, 2 online, 1 both online and on.
        listOf("3", "2", "1").forEach { rule.onNodeWithText(it).assertIsDisplayed() }
    }
}
