package com.quavato.core

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.quavato.data.Device
import com.quavato.network.ActiveTimerDto
import com.quavato.network.AddressDto
import com.quavato.network.ApiClient
import com.quavato.network.ApiService
import com.quavato.network.CommandDto
import com.quavato.network.DeviceDto
import com.quavato.network.EventDto
import com.quavato.network.NearbyDeviceDto
import com.quavato.network.OrderDto
import com.quavato.network.ProductDto
import com.quavato.network.ScheduleDto
import com.quavato.network.SessionManager
import com.quavato.network.SettingsDto
import com.quavato.network.TicketDto
import com.quavato.network.UserDto
import com.quavato.network.parseApiError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import retrofit2.Response

class AppState(context: Context) {
    private val appContext: Context = context.applicationContext
    private val session = SessionManager(context)
    private val api: ApiService = ApiClient.create(context, session)
    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Main.immediate keeps every
     * Compose state write on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * The start screen comes only from a stored token. refresh() then checks it with the server
     * and falls back to LOGIN if that fails.
     */
    var screen by mutableStateOf(if (session.token != null) AppScreen.HOME else AppScreen.LOGIN)
    var currentUser by mutableStateOf<UserDto?>(null)
    var selectedDevice by mutableStateOf<Device?>(null)
    var devices by mutableStateOf<List<Device>>(emptyList())
    var busy by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var message by mutableStateOf<String?>(null)
    var settings by mutableStateOf<SettingsDto?>(null)
    var activeTimer by mutableStateOf<ActiveTimerDto?>(null)
    var products by mutableStateOf<List<ProductDto>>(emptyList())
    var orders by mutableStateOf<List<OrderDto>>(emptyList())
    var schedules by mutableStateOf<List<ScheduleDto>>(emptyList())
    var events by mutableStateOf<List<EventDto>>(emptyList())
    var commands by mutableStateOf<List<CommandDto>>(emptyList())
    var addresses by mutableStateOf<List<AddressDto>>(emptyList())
    var lastOrder by mutableStateOf<OrderDto?>(null)
    private var _hindi by mutableStateOf(session.hindi)

    // Language choice is persisted in the session as well
    var hindi: Boolean
        get() = _hindi
        set(value) {
            _hindi = value
            session.hindi = value
        }
    fun t(key: String, en: String = key): String = AppLang.t(hindi, key, en)
    var renameTick by mutableStateOf(0)
    var catalogFilter by mutableStateOf<String?>(null)
    var nearbyDevices by mutableStateOf<List<NearbyDeviceDto>>(emptyList())
    var pendingEmail by mutableStateOf("")
    var otpPurpose by mutableStateOf("signup")
    private fun otpLine(kind: String = "sent"): String = if (kind == "resend") { if (hindi) "ओटीपी फिर भेज दिया गया" else "OTP sent again" } else if (kind == "forgot") { if (hindi) "ओटीपी भेज दिया गया" else "OTP sent" } else { if (hindi) "ओटीपी भेज दिया गया" else "OTP sent" }
    var tickets by mutableStateOf<List<TicketDto>>(emptyList())

    init {
        if (session.token != null) refresh()
    }

    fun clearMessage() {
        error = null
        message = null
    }

    // Connection failures are shown as a hint to check the phone's internet
    private fun msg(e: Exception) {
        val text = e.message?.takeIf { it.isNotBlank() } ?: "Request failed"
        error = when {
            text.contains("127.0.0.1") || text.contains("Failed to connect") || text.contains("Failed to connect to") -> "Server tak nahi pahunche. Phone me internet ON karo."
            else -> text
        }
        // Every reported failure also clears busy.
        busy = false
    }

    private fun <T> ok(response: Response<T>): T {
        // A non-2xx status throws with the parsed server error, or "Server error <code>" if none.
        // A null body also throws, so callers always get a value.
        if (!response.isSuccessful) throw Exception(response.parseApiError() ?: "Server error ${response.code()}")
        return response.body() ?: throw Exception("Empty server response")
    }

    private suspend fun loadDevicesInternal() {
        devices = ok(api.devices()).devices.map { it.toDevice() }
        // Keep the selection only if that device is still in the list
        selectedDevice = selectedDevice?.let { cur -> devices.firstOrNull { it.id == cur.id } }
        // A null selection also counts as not online, so the timer is dropped.
        if (selectedDevice?.online != true) activeTimer = null
    }

    fun refresh() {
        scope.launch {
            busy = true
            clearMessage()
            try {
                // A null user counts as an expired session, so it takes the same logout path as a
                // failed call.
                val me = ok(api.me()).user ?: throw Exception("Session expired")
                currentUser = me
                screen = AppScreen.HOME
                // busy is cleared before devices load. A device failure below only sets error and
                // keeps the user logged in.
                busy = false
                try {
                    loadDevicesInternal()
                } catch (e: Exception) {
                    error = e.message ?: "Unable to load devices"
                }
            } catch (e: Exception) {
                // Any failure in me() wipes the stored session and all user data before going to
                // LOGIN.
                session.clear()
                currentUser = null
                devices = emptyList()
                selectedDevice = null
                screen = AppScreen.LOGIN
                msg(e)
            }
        }
    }

    fun loadDevices(silent: Boolean = true) {
        scope.launch {
            // In silent mode busy is never touched, so background reloads don't block the UI.
            if (!silent) busy = true
            runCatching { loadDevicesInternal() }
                .onSuccess { if (!silent) busy = false }
                .onFailure {
                    msg(it as Exception)
                    if (!silent) busy = false
                }
        }
    }

    /**
     * snapshot wins over snapshot_data when both are present.
     */
    private fun DeviceDto.toDevice(): Device = Device(
        id = id,
        name = name,
        type = type,
        online = online,
        lastSeen = last_seen,
        settings = settings,
        waterSnapshot = snapshot ?: snapshot_data
    )
}
