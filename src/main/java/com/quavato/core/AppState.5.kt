package com.quavato.core

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.quavato.data.Device
import com.quavato.network.ActiveTimerDto
import com.quavato.network.AddressDto
import com.quavato.network.ApiService
import com.quavato.network.CommandDto
import com.quavato.network.CommandRequest
import com.quavato.network.EmailOnlyRequest
import com.quavato.network.EventDto
import com.quavato.network.OrderDto
import com.quavato.network.ProductDto
import com.quavato.network.ResetRequest
import com.quavato.network.ScheduleDto
import com.quavato.network.SessionManager
import com.quavato.network.SettingsDto
import com.quavato.network.UserDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AppState(
    private val context: Context,
    private val api: ApiService,
    private val scope: CoroutineScope
) {
    private val session = SessionManager(context)
    var screen by mutableStateOf(if (session.isLoggedIn) AppScreen.HOME else AppScreen.LOGIN)
    var busy by mutableStateOf(false); var error by mutableStateOf<String?>(null); var message by mutableStateOf<String?>(null)
    var currentUser by mutableStateOf<UserDto?>(null)
    var devices by mutableStateOf<List<Device>>(emptyList())
    var selectedDevice by mutableStateOf<Device?>(null)
    var products by mutableStateOf<List<ProductDto>>(emptyList())
    var orders by mutableStateOf<List<OrderDto>>(emptyList())
    var schedules by mutableStateOf<List<ScheduleDto>>(emptyList())
    var events by mutableStateOf<List<EventDto>>(emptyList())
    var commands by mutableStateOf<List<CommandDto>>(emptyList())
    var addresses by mutableStateOf<List<AddressDto>>(emptyList())
    var settings by mutableStateOf<SettingsDto?>(null)
    var activeTimer by mutableStateOf<ActiveTimerDto?>(null)
    var lastOrder by mutableStateOf<OrderDto?>(null)
    var pendingEmail by mutableStateOf("")
    var otpPurpose by mutableStateOf("register")
    private var pendingPassword by mutableStateOf("")
    var authMode by mutableStateOf("login")
    var catalogFilter by mutableStateOf<String?>(null)

    fun startApp() { if (session.isLoggedIn) { screen = AppScreen.HOME; loadHome() } }
    fun openAuth(mode: String) { message = null; error = null; authMode = mode; screen = AppScreen.AUTH }
    fun forgot(email: String) {
        scope.launch {
            busy = true; clearMessage()
            // The email is stored trimmed. resetPassword sends this stored value, not a fresh
            // input.
            try { require(email.contains("@")) { "Valid email" }; ok(api.forgot(EmailOnlyRequest(email.trim()))); pendingEmail = email.trim(); otpPurpose = "reset"; busy = false; message = otpLine("forgot"); screen = AppScreen.OTP } catch (e: Exception) { msg(e) }
        }
    }
    fun resetPassword(code: String, password: String) {
        scope.launch {
            busy = true; clearMessage()
            // The OTP must be exactly 6 characters after trimming, and the password at least 8
            // characters, before any request is made.
            try { require(code.trim().length == 6) { "6 digit OTP" }; require(password.length >= 8) { "Password 8+" }; ok(api.resetPassword(ResetRequest(pendingEmail, code.trim(), password))); busy = false; message = "Password badal gaya. Login karo"; screen = AppScreen.LOGIN } catch (e: Exception) { msg(e) }
        }
    }
    /**
     * Every cached list and selection is reset so the next login starts with no data from the
     * previous account.
     */
    fun logout() { session.clear(); currentUser = null; devices = emptyList(); selectedDevice = null; products = emptyList(); orders = emptyList(); schedules = emptyList(); events = emptyList(); commands = emptyList(); addresses = emptyList(); lastOrder = null; settings = null; activeTimer = null; busy = false; clearMessage(); screen = AppScreen.LOGIN }
    fun openCatalog(type: String?) { catalogFilter = type; clearMessage(); screen = AppScreen.DEVICES }
    /**
     * A null filter returns every device. "fan", "pump" and "light" match the type ignoring case.
     * Any other filter value returns all devices except pumps.
     */
    fun devicesInCatalog(): List<Device> = catalogFilter?.let { type -> devices.filter { when (type) { "fan" -> it.type.equals("fan", true); "pump" -> it.type.equals("pump", true); "light" -> it.type.equals("light", true); else -> !it.type.equals("pump", true) } } } ?: devices
    fun openDevice(device: Device) {
        selectedDevice = device
        // Settings and timer are cleared before switching screens so the details view never shows
        // the previous device's values while loading.
        settings = null
        activeTimer = null
        clearMessage()
        screen = AppScreen.DEVICE_DETAILS
        scope.launch {
            try {
                refreshDeviceOnce(device.id)
                // The steps run in order. If the refresh or settings call fails, the later calls
                // are skipped and only the error is shown.
                settings = ok(api.settings(device.id)).settings
                activeTimer = ok(api.timer(device.id)).timer
            } catch (e: Exception) {
                error = e.message ?: "Unable to open device"
            }
        }
    }
    fun setPower(id: Int, value: Boolean) {
        scope.launch {
            busy = true; clearMessage()
            try {
                val target = devices.firstOrNull { it.id == id }
                val response = api.command(id, CommandRequest(if (value) "on" else "off"))
                val result = ok(response)
                // An HTTP-level success is not enough. A reply with success false is turned into
                // an exception so it reaches the same error path.
                if (!result.success) throw Exception(result.error ?: "Command failed")
                // The timer is cleared locally after a successful command and is not refetched
                // here.
                activeTimer = null

                // autoMode is read from the list cached before the command was sent, so the hint
                // reflects that earlier state.
                val autoOn = value && target?.autoMode == true
                message = when {
                    autoOn -> "ON sent. Auto mode may change it from the tank level."
                    value -> "ON command sent…"
                    else -> "OFF command sent…"
                }

                // Wait for the device to confirm the requested power state.
                val confirmed = pollDevice(id, value)

                busy = false
                message = when {
                    confirmed && value -> "Pump is ON"
                    confirmed && !value -> "Pump is OFF"
                    else -> null
                }
                // Without confirmation the status message is cleared and only the error remains.
                // busy is already false either way.
                if (!confirmed) {
                    error = if (value) "Device did not confirm ON" else "Device did not confirm OFF"
                }
            } catch (e: Exception) { msg(e) }
        }
    }
}
