/*
 * Maps the single AppState's current screen to the composable shown and wires each screen's
 * callbacks back to that state. Forward moves assign state.screen directly or call an AppState
 * method such as login, claim or openDevice. Back moves, from on-screen buttons or the system back
 * gesture, go through navigateBack, which follows a fixed parent table and keeps no history. Most
 * moves clear the shared message first so text from one screen does not show on the next.
 */
package com.quavato.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.quavato.core.AppScreen
import com.quavato.core.AppState
import com.quavato.data.Device
import com.quavato.ui.screens.AddDeviceScreen
import com.quavato.ui.screens.AutomationScreen
import com.quavato.ui.screens.DashboardScreen
import com.quavato.ui.screens.DeviceDetailsScreen
import com.quavato.ui.screens.DevicesScreen
import com.quavato.ui.screens.ForgotScreen
import com.quavato.ui.screens.HistoryScreen
import com.quavato.ui.screens.LoginScreen
import com.quavato.ui.screens.OrdersScreen
import com.quavato.ui.screens.OtpScreen
import com.quavato.ui.screens.ProfileScreen
import com.quavato.ui.screens.SignupScreen
import com.quavato.ui.screens.StoreScreen
import com.quavato.ui.screens.SupportScreen
import com.quavato.ui.screens.WarrantyScreen

@Composable
fun AnuritApp(state: AppState) {
    // System back is intercepted on every screen except the login and home roots
    when (state.screen) {
        // Each screen listed here has a parent in navigateBack; a screen added here but not there
        // would only clear the message on back and stay put.
        AppScreen.SIGNUP,
        AppScreen.OTP,
        AppScreen.FORGOT,
        AppScreen.DEVICES,
        AppScreen.SUPPORT,
        AppScreen.PROFILE,
        AppScreen.ADD_DEVICE,
        AppScreen.DEVICE_DETAILS,
        AppScreen.AUTOMATION,
        AppScreen.HISTORY,
        AppScreen.STORE,
        AppScreen.ORDERS,
        AppScreen.WARRANTY,
        -> BackHandler { navigateBack(state) }
        else -> Unit
    }

    // Exactly one screen is drawn per composition, chosen by state.screen; a callback that
    // reassigns state.screen selects what this block draws next.
    Surface(modifier = Modifier.fillMaxSize()) {
        when (state.screen) {
            // Login and signup only hand their inputs to AppState, so any move onward from LOGIN
            // or SIGNUP is decided there, not here.
            AppScreen.LOGIN -> LoginScreen(
                state = state,
                onLogin = { email, password -> state.login(email, password) },
                onSignup = { state.clearMessage(); state.screen = AppScreen.SIGNUP },
                onForgot = { state.clearMessage(); state.screen = AppScreen.FORGOT },
            )
            AppScreen.SIGNUP -> SignupScreen(
                state = state,
                onBack = { navigateBack(state) },
                onCreated = { name, email, password -> state.signup(name, email, password) },
            )
            AppScreen.OTP -> OtpScreen(
                state = state,
                onBack = { navigateBack(state) },
            )
            AppScreen.FORGOT -> ForgotScreen(
                state = state,
                onBack = { navigateBack(state) },
            )
            AppScreen.HOME -> DashboardScreen(
                state = state,
                onDevice = { device: Device -> state.openDevice(device) },
                onAdd = { state.clearMessage(); state.screen = AppScreen.ADD_DEVICE },
                onDevices = { state.catalogFilter = null; state.clearMessage(); state.screen = AppScreen.DEVICES },
                onSupport = { state.clearMessage(); state.screen = AppScreen.SUPPORT },
                onProfile = { state.clearMessage(); state.screen = AppScreen.PROFILE },
                onStore = { state.clearMessage(); state.screen = AppScreen.STORE },
                onWarranty = { state.clearMessage(); state.screen = AppScreen.WARRANTY },
            )
            AppScreen.DEVICES -> DevicesScreen(
                state = state,
                onBack = { navigateBack(state) },
                onAdd = { state.clearMessage(); state.screen = AppScreen.ADD_DEVICE },
                onOpen = { device: Device -> state.openDevice(device) },
            )
            AppScreen.SUPPORT -> SupportScreen(
                state = state,
                onBack = { navigateBack(state) },
            )
            AppScreen.PROFILE -> ProfileScreen(
                state = state,
                onBack = { navigateBack(state) },
                onLogout = { state.logout() },
            )
            AppScreen.ADD_DEVICE -> AddDeviceScreen(
                state = state,
                onBack = { navigateBack(state) },
                onClaim = { uid, secret, name -> state.claim(uid, secret, name) },
            )
            AppScreen.DEVICE_DETAILS -> DeviceDetailsScreen(
                state = state,
                onBack = { navigateBack(state) },
                onAutomation = { state.clearMessage(); state.screen = AppScreen.AUTOMATION },
                onHistory = { state.clearMessage(); state.screen = AppScreen.HISTORY },
            )
            // With no selected device nothing is drawn inside the Surface, but the back handler
            // above still returns to DEVICE_DETAILS.
            AppScreen.AUTOMATION -> state.selectedDevice?.let {
                AutomationScreen(
                    state = state,
                    device = it,
                    onBack = { navigateBack(state) },
                )
            }
            AppScreen.HISTORY -> state.selectedDevice?.let {
                HistoryScreen(
                    state = state,
                    device = it,
                    onBack = { navigateBack(state) },
                )
            }
            AppScreen.STORE -> StoreScreen(
                state = state,
                onBack = { navigateBack(state) },
                onOrders = { state.screen = AppScreen.ORDERS },
            )
            AppScreen.ORDERS -> OrdersScreen(
                state = state,
                onBack = { navigateBack(state) },
            )
            AppScreen.WARRANTY -> WarrantyScreen(
                state = state,
                onBack = { navigateBack(state) },
            )
        }
    }
}

// Moves to the parent of the current screen; root screens stay where they are
private fun navigateBack(state: AppState) {
    // Clearing first means every back move, including the root case that keeps the screen, drops
    // the current message.
    state.clearMessage()
    // Parents are fixed rather than remembered, so back from AUTOMATION goes to DEVICE_DETAILS,
    // then DEVICES, then HOME: three presses regardless of the path taken.
    state.screen = when (state.screen) {
        AppScreen.SIGNUP, AppScreen.OTP, AppScreen.FORGOT -> AppScreen.LOGIN
        AppScreen.DEVICES -> AppScreen.HOME
        AppScreen.SUPPORT -> AppScreen.HOME
        AppScreen.PROFILE -> AppScreen.HOME
        // ADD_DEVICE returns to DEVICES even when it was opened from the HOME dashboard.
        AppScreen.ADD_DEVICE -> AppScreen.DEVICES
        AppScreen.DEVICE_DETAILS -> AppScreen.DEVICES
        AppScreen.AUTOMATION -> AppScreen.DEVICE_DETAILS
        AppScreen.HISTORY -> AppScreen.DEVICE_DETAILS
        AppScreen.STORE -> AppScreen.HOME
        AppScreen.ORDERS -> AppScreen.STORE
        AppScreen.WARRANTY -> AppScreen.HOME
        else -> state.screen
    }
}
