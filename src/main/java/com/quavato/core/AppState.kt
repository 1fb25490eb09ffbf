/*
 * Holds the app's client-side state and drives the server API. Most public actions launch a
 * coroutine on one main-thread scope, set busy, clear message and error, and validate input. They
 * then call the API through ok(), which turns any failed or empty response into an exception, and
 * write the results back into Compose state; failures end in msg() or in a direct error
 * assignment. Commands that change a device then poll it with refreshDeviceOnce until it reports
 * the expected power or auto mode. The token and language live in SessionManager, so a stored
 * token starts the app on HOME and runs refresh() from init.
 */
package com.quavato.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.quavato.data.Device
import com.quavato.network.ActiveTimerDto
import com.quavato.network.AddressDto
import com.quavato.network.AddressRequest
import com.quavato.network.ApiClient
import com.quavato.network.ApiService
import com.quavato.network.ClaimRequest
import com.quavato.network.CommandDto
import com.quavato.network.CommandRequest
import com.quavato.network.DeviceDto
import com.quavato.network.EmailOnlyRequest
import com.quavato.network.EventDto
import com.quavato.network.LoginRequest
import com.quavato.network.NearbyDeviceDto
import com.quavato.network.OrderCreateRequest
import com.quavato.network.OrderDto
import com.quavato.network.OrderItemRequest
import com.quavato.network.OtpRequest
import com.quavato.network.ProductDto
import com.quavato.network.RenameRequest
import com.quavato.network.ResetRequest
import com.quavato.network.ScheduleDto
import com.quavato.network.ScheduleRequest
import com.quavato.network.ScheduleResponse
import com.quavato.network.SessionManager
import com.quavato.network.SettingsDto
import com.quavato.network.SettingsUpdateRequest
import com.quavato.network.SignupRequest
import com.quavato.network.TicketDto
import com.quavato.network.TicketRequest
import com.quavato.network.UserDto
import com.quavato.network.parseApiError
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import retrofit2.Response

/**
 * Eight attempts with seven 500 ms waits between them: a poll gives up after at least 3.5 s of
 * delay plus the time of the eight requests.
 */
private const val DEVICE_POLL_COUNT = 8
private const val DEVICE_POLL_DELAY_MS = 500L

/**
 * All UI state is Compose snapshot state. Screens read it and change it through these methods;
 * only [screen], [hindi] and [catalogFilter] are also set directly. Network work runs on [scope].
 */
class AppState(context: Context) {
    private val appContext: Context = context.applicationContext
    /**
     * Read during construction for the starting screen, the language and init, so it must exist
     * before those properties.
     */
    private val session = SessionManager(context)
    private val api: ApiService = ApiClient.create(context, session)
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others. Main.immediate keeps
     * every state write on the main thread and starts a launch at once when called from it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Starts on HOME whenever a token is stored; refresh() from init moves to LOGIN if the server
     * rejects that token.
     */
    var screen by mutableStateOf(if (session.token != null) AppScreen.HOME else AppScreen.LOGIN)
    var currentUser by mutableStateOf<UserDto?>(null)
    var selectedDevice by mutableStateOf<Device?>(null)
    var devices by mutableStateOf<List<Device>>(emptyList())
    /**
     * Set by user-facing actions while they run, and cleared by each on success or by msg() on
     * failure.
     */
    var busy by mutableStateOf(false)
        private set
    /**
     * error and message are the two banners; clearMessage() resets both, and most actions call it
     * first.
     */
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
    /**
     * Compose-state copy of the saved language, so reads of hindi are observed by composition; the
     * public setter writes both copies.
     */
    private var _hindi by mutableStateOf(session.hindi)

    // Language choice is persisted in the session as well
    var hindi: Boolean
        get() = _hindi
        set(value) {
            _hindi = value
            session.hindi = value
        }
    /**
     * Translates using the current language; see AppLang.t for the fallbacks.
     */
    fun t(key: String, en: String = key): String = AppLang.t(hindi, key, en)
    /**
     * Counter bumped by renameDevice after each successful rename.
     */
    var renameTick by mutableStateOf(0)
    /**
     * Read by devicesInCatalog; null means no filter.
     */
    var catalogFilter by mutableStateOf<String?>(null)
    var nearbyDevices by mutableStateOf<List<NearbyDeviceDto>>(emptyList())
    /**
     * Email carried through the OTP steps. It is set by login, signup and forgot, then sent by
     * verifyOtp, resendOtp and resetPassword.
     */
    var pendingEmail by mutableStateOf("")
    /**
     * Set to "signup" by login and signup and to "reset" by forgot; no method in this class reads
     * it.
     */
    var otpPurpose by mutableStateOf("signup")
    /**
     * "resend" gives its own text; "forgot" and any other kind give the same "sent" text.
     */
    private fun otpLine(kind: String = "sent"): String = if (kind == "resend") { if (hindi) "ओटीपी फिर भेज दिया गया" else "OTP sent again" } else if (kind == "forgot") { if (hindi) "ओटीपी भेज दिया गया" else "OTP sent" } else { if (hindi) "ओटीपी भेज दिया गया" else "OTP sent" }
    var tickets by mutableStateOf<List<TicketDto>>(emptyList())

    init {
        // Checks a stored session with the server at start-up; without a token, nothing is loaded.
        if (session.token != null) refresh()
    }

    fun clearMessage() {
        error = null
        message = null
    }

    // Connection failures are shown as a hint to check the phone's internet
    private fun msg(e: Exception) {
        // A null or blank exception message becomes "Request failed".
        val text = e.message?.takeIf { it.isNotBlank() } ?: "Request failed"
        error = when {
            // Connection failures are recognised only by substrings of the exception text, such as
            // "Failed to connect to host".
            text.contains("127.0.0.1") || text.contains("Failed to connect") || text.contains("Failed to connect to") -> "Server tak nahi pahunche. Phone me internet ON karo."
            else -> text
        }
        // Every failure routed here also ends the busy state, whichever action set it.
        busy = false
    }

    /**
     * Unwraps a Retrofit response. A non-2xx status throws with the server's parsed error or text
     * like "Server error 404", and a 2xx without a body also throws, so callers always get a
     * non-null body.
     */
    private fun <T> ok(response: Response<T>): T {
        if (!response.isSuccessful) throw Exception(response.parseApiError() ?: "Server error ${response.code()}")
        return response.body() ?: throw Exception("Empty server response")
    }

    /**
     * Throws on any failure and leaves handling to the caller; list and selection change only
     * after a successful fetch.
     */
    private suspend fun loadDevicesInternal() {
        devices = ok(api.devices()).devices.map { it.toDevice() }
        // Keep the selection only if that device is still in the list
        selectedDevice = selectedDevice?.let { cur -> devices.firstOrNull { it.id == cur.id } }
        // A shown timer belongs to the selected device, so it is dropped when that device is gone
        // or offline, or when nothing is selected.
        if (selectedDevice?.online != true) activeTimer = null
    }

    /**
     * Validates the stored session and loads the user and devices; any failure of the user call
     * logs the app out locally.
     */
    fun refresh() {
        scope.launch {
            busy = true
            clearMessage()
            try {
                // A missing user counts as an expired session and takes the same logout path as a
                // failed call.
                val me = ok(api.me()).user ?: throw Exception("Session expired")
                currentUser = me
                screen = AppScreen.HOME
                // busy ends before the device load, so HOME shows at once. A device-load failure
                // only sets error and keeps the session.
                busy = false
                try {
                    loadDevicesInternal()
                } catch (e: Exception) {
                    error = e.message ?: "Unable to load devices"
                }
            } catch (e: Exception) {
                // Drops the token so the next start opens LOGIN.
                session.clear()
                currentUser = null
                devices = emptyList()
                selectedDevice = null
                screen = AppScreen.LOGIN
                msg(e)
            }
        }
    }

    /**
     * When silent (the default), busy is left alone on success. On failure msg() still sets busy
     * to false, whichever mode was used.
     */
    fun loadDevices(silent: Boolean = true) {
        scope.launch {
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
     * power is true only when the status is exactly "online"; for example, status "offline" with
     * power true gives online false and power false.
     */
    private fun DeviceDto.toDevice(): Device = Device(
        id = id,
        uid = device_uid,
        name = device_name,
        type = device_type,
        online = status == "online",
        power = power && status == "online",
        capabilities = capabilities,
        waterLevel = water_level,
        tankSensorStatus = tank_sensor_status,
        sourceSensorStatus = source_sensor_status,
        autoMode = auto_mode,
        powerStartedAt = power_started_at,
        warrantyStart = warranty_start,
        warrantyEnd = warranty_end,
        lastActionType = last_action_type,
        lastActionData = last_action_data,
        lastActionAt = last_action_at
    )

    /**
     * Swaps the device with the same id in place, or puts it at the front when no device matches.
     * The selection is updated only when it points at that id.
     */
    private fun replaceDevice(device: Device) {
        devices = devices.map { if (it.id == device.id) device else it }
        if (devices.none { it.id == device.id }) {
            devices = listOf(device) + devices
        }
        if (selectedDevice?.id == device.id) selectedDevice = device
    }

    /**
     * Throws when the body has no device; on success the list and the selection both hold the
     * fresh copy.
     */
    private suspend fun refreshDeviceOnce(id: Int): Device {
        val d = ok(api.device(id)).device ?: throw Exception("Device data missing")
        val device = d.toDevice()
        replaceDevice(device)
        return device
    }

    /**
     * Reloads one device, then its timer only if it is online. Errors here are swallowed and never
     * set error.
     */
    fun refreshControlData(id: Int) {
        scope.launch {
            // A failed refresh is treated as online so the timer is still fetched
            var isOnline = true
            try {
                isOnline = refreshDeviceOnce(id).online
            } catch (_: Exception) {
            }
            if (!isOnline) {
                // An offline device cannot run a timer, so the shown timer is cleared and no timer
                // request is made.
                activeTimer = null
                return@launch
            }
            try {
                activeTimer = ok(api.timer(id)).timer
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Background load: busy and any current message are left untouched.
     */
    fun loadSettings(id: Int) {
        scope.launch {
            try {
                settings = ok(api.settings(id)).settings
            } catch (e: Exception) {
                error = e.message ?: "Unable to load settings"
            }
        }
    }

    // Refreshes up to 8 times, 500 ms apart, until the power state matches expectedPower (if given)
    private suspend fun pollDevice(id: Int, expectedPower: Boolean? = null): Boolean {
        // Only the most recent exception is kept for reporting.
        var lastError: Exception? = null
        // repeat is inline, so return true leaves pollDevice itself at the first matching fetch.
        repeat(DEVICE_POLL_COUNT) { attempt ->
            if (attempt > 0) delay(DEVICE_POLL_DELAY_MS)
            try {
                val device = refreshDeviceOnce(id)
                // With a null expected power, any successful fetch counts as confirmation.
                if (expectedPower == null || device.power == expectedPower) return true
            } catch (e: Exception) {
                lastError = e
            }
        }
        // error is set only if some attempt threw. Eight successful fetches with the wrong power
        // return false silently, and the caller reports it.
        lastError?.let { error = it.message ?: "Unable to refresh device" }
        return false
    }

    /**
     * Unlike pollDevice, the first failed fetch ends polling at once, sets error and returns
     * false.
     */
    private suspend fun pollAutoMode(id: Int, expected: Boolean): Boolean {
        repeat(DEVICE_POLL_COUNT) { attempt ->
            if (attempt > 0) delay(DEVICE_POLL_DELAY_MS)
            try {
                if (refreshDeviceOnce(id).autoMode == expected) return true
            } catch (e: Exception) {
                error = e.message ?: "Unable to refresh device"
                return false
            }
        }
        return false
    }

    /**
     * Validates the input, logs in, stores the token and opens HOME; an unverified account is sent
     * to the OTP screen instead.
     */
    fun login(email: String, password: String) {
        scope.launch {
            busy = true
            clearMessage()
            try {
                require(email.trim().isNotBlank()) { "Email is required" }
                require("@" in email && "." in email) { "Enter a valid email, e.g. user@mail.example" }
                require(password.isNotBlank()) { "Password is required" }

                // Only the API call sits in the inner try, so validation errors skip the OTP
                // branch and go straight to msg().
                val response = try {
                    ok(api.login(LoginRequest(email.trim(), password)))
                } catch (error: Exception) {
                    // An unverified account is reported as an OTP error: continue on the OTP screen
                    if ((error.message ?: "").contains("OTP", ignoreCase = true)) {
                        // The trimmed address is kept so verifyOtp and resendOtp can use it.
                        pendingEmail = email.trim()
                        otpPurpose = "signup"
                        busy = false
                        screen = AppScreen.OTP
                        message = otpLine()
                        return@launch
                    } else {
                        // Any other login failure is rethrown to the outer catch.
                        throw error
                    }
                }
                // A response without a token fails here before anything is saved, so the user
                // stays on the login screen.
                session.save(response.token ?: throw Exception("Token missing from server"))
                currentUser = response.user
                screen = AppScreen.HOME
                busy = false
                // As in refresh, a device-load failure after login only sets error.
                try {
                    loadDevicesInternal()
                } catch (loadError: Exception) {
                    error = loadError.message ?: "Unable to load devices"
                }
            } catch (error: Exception) {
                // Both catch parameters are named error and shadow the state property; msg() is
                // what sets the shown error.
                msg(error)
            }
        }
    }

    fun signup(name: String, email: String, password: String) {
        scope.launch {
            busy = true
            clearMessage()
            try {
                require(name.trim().isNotBlank()) { "Full name is required" }
                require(email.trim().isNotBlank()) { "Email is required" }
                require("@" in email && "." in email) { "Enter a valid email, e.g. user@mail.example" }
                // Counts characters, including spaces, while login only requires a non-blank
                // password.
                require(password.length >= 8) { "Password must contain at least 8 characters" }
                val response = ok(api.signup(SignupRequest(name.trim(), email.trim(), password)))
                // The account is treated as unverified when the server asks for OTP or returns no
                // usable token.
                if (response.needs_otp || response.token.isNullOrBlank()) {
                    pendingEmail = email.trim()
                    otpPurpose = "signup"
                    busy = false
                    message = otpLine()
                    screen = AppScreen.OTP
                    return@launch
                }
                session.save(response.token ?: throw Exception("Token missing from server"))
                currentUser = response.user
                screen = AppScreen.HOME
                busy = false
                try {
                    loadDevicesInternal()
                } catch (loadError: Exception) {
                    error = loadError.message ?: "Unable to load devices"
                }
            } catch (error: Exception) {
                msg(error)
            }
        }
    }

    /**
     * Verifies the code for pendingEmail. On success it always saves the token and opens HOME,
     * whatever otpPurpose holds.
     */
    fun verifyOtp(code: String) {
        scope.launch {
            busy = true
            clearMessage()
            try {
                // Length check only: any six characters left after trimming reach the server.
                require(code.trim().length == 6) { "6 digit OTP" }
                val response = ok(api.verifyOtp(OtpRequest(pendingEmail, code.trim())))
                session.save(response.token ?: throw Exception("Token missing"))
                currentUser = response.user
                screen = AppScreen.HOME
                busy = false
                try {
                    loadDevicesInternal()
                } catch (loadError: Exception) {
                    // A device-load failure whose exception has no message sets error to null.
                    error = loadError.message
                }
            } catch (error: Exception) {
                msg(error)
            }
        }
    }

    /**
     * Resends to pendingEmail and keeps the user on the current screen.
     */
    fun resendOtp() {
        scope.launch {
            busy = true
            clearMessage()
            try {
                ok(api.resendOtp(EmailOnlyRequest(pendingEmail)))
                busy = false
                message = otpLine("resend")
            } catch (error: Exception) {
                msg(error)
            }
        }
    }

    /**
     * Only checks for an "@" before trimming; on success it moves to the OTP screen with purpose
     * "reset".
     */
    fun forgot(email: String) {
        scope.launch {
            busy = true; clearMessage()
            try { require(email.contains("@")) { "Valid email" }; ok(api.forgot(EmailOnlyRequest(email.trim()))); pendingEmail = email.trim(); otpPurpose = "reset"; busy = false; message = otpLine("forgot"); screen = AppScreen.OTP } catch (e: Exception) { msg(e) }
        }
    }
    /**
     * Sends pendingEmail, the code and the new password. On success it returns to LOGIN with a
     * confirmation message instead of logging in.
     */
    fun resetPassword(code: String, password: String) {
        scope.launch {
            busy = true; clearMessage()
            try { require(code.trim().length == 6) { "6 digit OTP" }; require(password.length >= 8) { "Password 8+" }; ok(api.resetPassword(ResetRequest(pendingEmail, code.trim(), password))); busy = false; message = "Password badal gaya. Login karo"; screen = AppScreen.LOGIN } catch (e: Exception) { msg(e) }
        }
    }
    /**
     * Clears the local session and state without a server call; properties not listed here, such
     * as tickets and catalogFilter, keep their contents.
     */
    fun logout() { session.clear(); currentUser = null; devices = emptyList(); selectedDevice = null; products = emptyList(); orders = emptyList(); schedules = emptyList(); events = emptyList(); commands = emptyList(); addresses = emptyList(); lastOrder = null; settings = null; activeTimer = null; busy = false; clearMessage(); screen = AppScreen.LOGIN }
    /**
     * Sets the filter that devicesInCatalog applies and switches to the device list.
     */
    fun openCatalog(type: String?) { catalogFilter = type; clearMessage(); screen = AppScreen.DEVICES }
    /**
     * A null filter returns all devices. "fan", "pump" and "light" match the type ignoring case,
     * and any other value returns every non-pump device; for example, "switch" lists fans and
     * lights alike.
     */
    fun devicesInCatalog(): List<Device> = catalogFilter?.let { type -> devices.filter { when (type) { "fan" -> it.type.equals("fan", true); "pump" -> it.type.equals("pump", true); "light" -> it.type.equals("light", true); else -> !it.type.equals("pump", true) } } } ?: devices
    /**
     * Shows the device at once from the passed copy, then fetches fresh data. Old settings and
     * timer are cleared first so another device's values never show.
     */
    fun openDevice(device: Device) {
        selectedDevice = device
        settings = null
        activeTimer = null
        clearMessage()
        screen = AppScreen.DEVICE_DETAILS
        scope.launch {
            try {
                // All three calls share one try, so a failed refresh also skips the settings and
                // timer fetches.
                refreshDeviceOnce(device.id)
                settings = ok(api.settings(device.id)).settings
                activeTimer = ok(api.timer(device.id)).timer
            } catch (e: Exception) {
                error = e.message ?: "Unable to open device"
            }
        }
    }
    /**
     * Sends on or off, then waits for the device to report that power state.
     */
    fun setPower(id: Int, value: Boolean) {
        scope.launch {
            busy = true; clearMessage()
            try {
                // Captured before the command so the auto-mode warning uses the state known at the
                // time of sending.
                val target = devices.firstOrNull { it.id == id }
                val result = ok(api.command(id, CommandRequest(if (value) "on" else "off")))
                if (!result.success) throw Exception(result.error ?: "Command failed")
                // Any accepted power command drops the shown timer.
                activeTimer = null

                // With auto mode on, the tank level may override the request, so the interim
                // message says so.
                val autoOn = value && target?.autoMode == true
                message = when {
                    autoOn -> "ON sent. Auto mode may change it from the tank level."
                    value -> "ON command sent…"
                    else -> "OFF command sent…"
                }

                // Wait for the device to confirm the requested power state.
                val confirmed = pollDevice(id, value)

                busy = false
                // Without confirmation, message is cleared and error carries the outcome instead.
                message = when {
                    confirmed && value -> "Pump is ON"
                    confirmed && !value -> "Pump is OFF"
                    else -> null
                }
                if (!confirmed) {
                    error = if (value) "Device did not confirm ON" else "Device did not confirm OFF"
                }
            } catch (e: Exception) { msg(e) }
        }
    }

    /**
     * Starts a timed run; the device must report power on for the timer to be confirmed.
     */
    fun timer(id: Int, minutes: Int) {
        scope.launch {
            busy = true
            clearMessage()
            try {
                // 24 * 60 = 1440, so 1440 is accepted and 0 or 1441 are rejected.
                if (minutes !in 1..24 * 60) throw IllegalArgumentException("Timer must be between 1 and 1440 minutes")

                val command = ok(api.command(id, CommandRequest("timer_on", minutes)))

                if (!command.success) {
                    throw Exception(command.error ?: "Timer failed")
                }

                // Placeholder timer (id -1) until the pump confirms and the server timer is fetched.
                activeTimer =
                    command.timer_expires_at?.let {
                        // Built only when the server returned an expiry time; otherwise
                        // activeTimer becomes null.
                        ActiveTimerDto(
                            -1,
                            id,
                            command.command_id,
                            it,
                            1,
                            "",
                        )
                    }

                message = "Timer started for $minutes min"

                // A timer start is confirmed by the device reporting power on.
                val confirmed = pollDevice(id, true)

                if (confirmed) {
                    // Only a confirmed start replaces the placeholder with the server's timer;
                    // otherwise the placeholder stays.
                    activeTimer = ok(api.timer(id)).timer
                }

                busy = false

                if (!confirmed) {
                    error = "Pump did not confirm timer start"
                }
            } catch (e: Exception) {
                msg(e)
            }
        }
    }

    /**
     * Stops a running timer; confirmation is the device reporting power off.
     */
    fun cancelTimer(id: Int) {
        scope.launch {
            busy = true
            clearMessage()
            try {
                val command = ok(api.command(id, CommandRequest("timer_off")))

                if (!command.success) {
                    throw Exception(command.error ?: "Unable to cancel timer")
                }

                // Cleared as soon as the server accepts, before the device confirms.
                activeTimer = null

                message = "Timer cancelled"

                val confirmed = pollDevice(id, false)

                busy = false

                if (!confirmed) {
                    error = "Pump did not confirm timer cancellation"
                }
            } catch (e: Exception) {
                msg(e)
            }
        }
    }

    /**
     * Saves the auto-mode settings. Inside this method the parameter max shadows the imported
     * kotlin.math.max.
     */
    fun saveSettings(
        id: Int,
        auto: Boolean,
        low: Double,
        stop: Double,
        max: Int,
    ) {
        scope.launch {
            busy = true
            clearMessage()
            try {

                // Both levels must be percentages and low strictly below stop: 20 and 80 pass,
                // while 80 and 80 fail.
                if (low !in 0.0..100.0 || stop !in 0.0..100.0 || low >= stop) {
                    throw IllegalArgumentException("Start level must be below stop level (0–100%)")
                }

                if (max !in 1..24 * 60) {
                    throw IllegalArgumentException("Maximum runtime must be between 1 and 1440 minutes")
                }

                val response = ok(
                    api.updateSettings(
                        id,
                        SettingsUpdateRequest(
                            auto,
                            low,
                            stop,
                            max
                        )
                    )
                )

                settings = response.settings

                // The server's own message wins over the local auto-mode text.
                message =
                    response.message
                        ?: if (auto) {
                            "Auto mode enabled"
                        } else {
                            "Auto mode disabled"
                        }

                // Only wait for the device when the server queued a command for it.
                response.command_id?.let {

                    // Polls until the device's auto mode equals the requested one.
                    val confirmed = pollAutoMode(id, auto)

                    if (!confirmed) {
                        error =
                            if (auto) {
                                "Device did not confirm Auto Mode"
                            } else {
                                "Device did not confirm Auto Mode OFF"
                            }
                    } else {
                        message =
                            if (auto) {
                                "Auto mode is ON"
                            } else {
                                "Auto mode is OFF"
                            }
                    }
                }

                // busy covers the whole poll, so it ends only after confirmation or timeout.
                busy = false
            } catch (e: Exception) {
                msg(e)
            }
        }
    }

    /**
     * Renames on the server and stores the returned device.
     */
    fun renameDevice(id: Int, name: String) {
        scope.launch {
            busy = true
            clearMessage()
            try {
                if (name.trim().isBlank()) throw IllegalArgumentException("Name required")
                val dto = ok(api.renameDevice(id, RenameRequest(name.trim()))).device
                val updated = dto?.toDevice() ?: throw Exception("Rename failed")
                replaceDevice(updated)
                // The selection becomes the renamed device even if a different device was
                // selected.
                selectedDevice = updated
                busy = false
                message = "Name saved"
                renameTick += 1
            } catch (e: Exception) {
                msg(e)
            }
        }
    }

    /**
     * Claims a device by its ID and secret, then refreshes the device list.
     */
    fun claim(uid: String, secret: String, name: String?) {
        scope.launch {
            busy = true
            clearMessage()
            try {
                // The uid is trimmed; the secret is sent as entered.
                val uidClean = uid.trim()
                if (uidClean.isBlank() || secret.isBlank()) throw IllegalArgumentException("Device ID and Device Secret are required")

                // A blank or missing name is sent as null.
                val response = ok(api.claim(ClaimRequest(device_uid = uidClean, device_secret = secret, device_name = name?.trim()?.ifBlank { null })))
                val device = response.device?.toDevice() ?: throw Exception("Device data missing from claim response")

                // The claimed device shows at the front at once, before the full reload below.
                replaceDevice(device)
                screen = AppScreen.DEVICES
                busy = false
                message = response.message ?: "Device added"

                // A failed refresh only reports an error; the claim itself succeeded.
                try { loadDevicesInternal() } catch (e: Exception) { error = e.message ?: "Unable to refresh devices" }
            } catch (e: Exception) {
                msg(e)
            }
        }
    }

    /**
     * Unclaims a device and drops it from the local list.
     */
    fun removeDevice(id: Int) {
        // Unclaims on the server and then returns to the device list.
        scope.launch {
            busy = true
            clearMessage()
            try {
                val response = ok(api.unclaim(id))
                if (!response.success) throw Exception(response.error ?: "Unable to remove device")
                // Removed locally instead of reloading the list.
                devices = devices.filter { it.id != id }
                selectedDevice = null
                settings = null; activeTimer = null; screen = AppScreen.DEVICES; busy = false; message = response.message ?: "Device removed"
            } catch (e: Exception) {
                msg(e)
            }
        }
    }

    /**
     * Loads the support tickets.
     */
    fun loadTickets() {
        // Background load that only sets error on failure.
        scope.launch {
            try { tickets = ok(api.tickets()).tickets }
            catch (e: Exception) { error = e.message ?: "Unable to load tickets" }
        }
    }

    /**
     * Creates a support ticket from the support screen.
     */
    fun createTicket(subject: String, body: String) {
        scope.launch {
            busy = true
            clearMessage()
            try {
                // Trimmed lengths: a subject such as "Hi" or a message under five characters is
                // rejected.
                if (subject.trim().length < 3) throw IllegalArgumentException("Subject too short")
                if (body.trim().length < 5) throw IllegalArgumentException("Message too short")

                ok(api.createTicket(TicketRequest(subject.trim(), body.trim())))
                // loadTickets runs as its own coroutine, so its failure can set error after
                // "Ticket sent" is shown.
                busy = false; message = "Ticket sent"; loadTickets()
            } catch (e: Exception) {
                msg(e)
            }
        }
    }

    /**
     * Tells whether the active network is Wi-Fi.
     */
    fun onWifi(): Boolean = try {
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val n = cm.activeNetwork ?: return false
        // A missing network or missing capabilities both give false.
        cm.getNetworkCapabilities(n)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    } catch (_: Exception) { false }

    /**
     * Returns the SSID of the current Wi-Fi network, or an empty string if unknown.
     */
    fun currentSsid(): String = try {
        val wm = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // The reported SSID is quoted, so quotes are stripped. The placeholder "<unknown ssid>",
        // any null and any exception all give "".
        wm.connectionInfo?.ssid?.trim()?.trim('"')?.takeIf { it != "<unknown ssid>" } ?: ""
    } catch (_: Exception) { "" }

    /**
     * Loads the devices near the current Wi-Fi network; the returned job ends when they are in.
     */
    fun loadNearby(): Job {
        // Callers can join the returned job to wait until nearbyDevices is filled.
        return scope.launch {
            try {
                // A blank SSID is sent as null.
                val ssid = currentSsid().takeIf { it.isNotBlank() }
                val response = ok(api.nearby(ssid))
                // Any failure empties the list and sets no error.
                nearbyDevices = response.devices
            } catch (_: Exception) { nearbyDevices = emptyList() }
        }
    }

    /**
     * Background load that leaves busy and messages alone.
     */
    fun loadStore() {
        scope.launch {
            try {
                products = ok(api.products()).products
            } catch (e: Exception) {
                error = e.message ?: "Unable to load store"
            }
        }
    }

    /**
     * Also rerun by createOrder after a successful order.
     */
    fun loadOrders() {
        scope.launch {
            try {
                orders = ok(api.orders()).orders
            } catch (e: Exception) {
                error = e.message ?: "Unable to load orders"
            }
        }
    }

    /**
     * Rerun after each schedule add, update or delete for the same device.
     */
    fun loadSchedules(id: Int) {
        scope.launch {
            try {
                schedules = ok(api.schedules(id)).schedules
            } catch (e: Exception) {
                error = e.message ?: "Unable to load schedules"
            }
        }
    }

    /**
     * Creates an enabled schedule for the device.
     */
    fun addSchedule(id: Int, on: String, off: String, days: String) {
        scope.launch {
            busy = true; clearMessage()
            try {
                // Times are HH:mm in 24-hour form, days a comma-separated list of 1..7
                require(on.matches(Regex("^([01]\\d|2[0-3]):[0-5]\\d$")) && off.matches(Regex("^([01]\\d|2[0-3]):[0-5]\\d$"))) { "Use 24-hour time, e.g. 09:05" }
                require(on != off) { "ON and OFF time cannot be the same" }
                // "1,3,5" passes; "", "1,,3" and "8" fail. Repeated days such as "1,1" pass.
                require(days.matches(Regex("^[1-7](,[1-7])*$"))) { "Select at least one valid day" }
                val response: ScheduleResponse = ok(api.addSchedule(id, ScheduleRequest(on, off, days, true)))
                if (!response.success) throw Exception(response.error ?: "Schedule failed")
                busy = false
                // Reloading the list runs as a separate coroutine.
                message = "Schedule saved"; loadSchedules(id)
            } catch (e: Exception) {
                msg(e)
            }
        }
    }

    /**
     * Same checks as addSchedule merged into one message, plus the enabled flag sent as given.
     */
    fun updateSchedule(id: Int, scheduleId: Int, on: String, off: String, days: String, enabled: Boolean) {
        scope.launch {
            busy = true; clearMessage()
            try {
                require(on.matches(Regex("^([01]\\d|2[0-3]):[0-5]\\d$")) && off.matches(Regex("^([01]\\d|2[0-3]):[0-5]\\d$")) && on != off) { "Invalid schedule time" }
                require(days.matches(Regex("^[1-7](,[1-7])*$"))) { "Select at least one day" }
                ok(api.updateSchedule(id, scheduleId, ScheduleRequest(on, off, days, enabled)))
                busy = false
                message = if (enabled) "Schedule enabled" else "Schedule paused"; loadSchedules(id)
            } catch (e: Exception) {
                msg(e)
            }
        }
    }

    /**
     * Sets neither busy nor clearMessage, so an older banner stays until replaced.
     */
    fun deleteSchedule(id: Int, sid: Int) {
        scope.launch {
            try {
                ok(api.deleteSchedule(id, sid))
                message = "Schedule deleted"; loadSchedules(id)
            } catch (e: Exception) {
                error = e.message ?: "Unable to delete schedule"
            }
        }
    }

    /**
     * Device history is loaded in the background; only failures surface as error.
     */
    fun loadEvents(id: Int) {
        scope.launch {
            try {
                events = ok(api.events(id)).events
            } catch (e: Exception) {
                error = e.message ?: "Unable to load history"
            }
        }
    }

    /**
     * Background load of the device's command history.
     */
    fun loadCommands(id: Int) {
        scope.launch { try { commands = ok(api.commands(id)).commands } catch (e: Exception) { error = e.message ?: "Unable to load command history" } }
    }
    /**
     * Also rerun by addAddress after a save.
     */
    fun loadAddresses() {
        scope.launch { try { addresses = ok(api.addresses()).addresses } catch (e: Exception) { error = e.message ?: "Unable to load addresses" } }
    }
    fun addAddress(label: String, line: String, city: String, state: String, pincode: String, phone: String) {
        scope.launch {
            busy = true; clearMessage(); try {
                // A blank label is sent as "Home"; every other field is trimmed.
                val r = ok(api.addAddress(AddressRequest(label.trim().ifBlank { "Home" }, line.trim(), city.trim(), state.trim(), pincode.trim(), phone.trim())))
                // The if covers only the throw; the statements after the semicolon run once
                // success is true.
                if (!r.success) throw Exception(r.error ?: "Address failed"); busy = false; message = "Address saved"; loadAddresses()
            } catch (e: Exception) { msg(e) }
        }
    }
    /**
     * Places an order for one product line at the given address.
     */
    fun createOrder(addressId: Int, productId: Int, qty: Int) {
        scope.launch {
            busy = true; clearMessage(); try {
                // Quantities from 1 to 100 inclusive are accepted.
                require(qty in 1..100) { "Invalid quantity" }
                val r = ok(api.createOrder(OrderCreateRequest(addressId, listOf(OrderItemRequest(productId, qty)))))
                // On success the order is kept in lastOrder, and both orders and products are
                // reloaded.
                if (!r.success || r.order == null) throw Exception(r.error ?: "Order failed"); lastOrder = r.order; busy = false; message = "Order #${r.order.id} created"; loadOrders(); loadStore()
            } catch (e: Exception) { msg(e) }
        }
    }
    /**
     * Seconds the device has been running, for display.
     */
    fun runningSeconds(device: Device, nowMillis: Long = System.currentTimeMillis()): Long {
        // An offline or powered-off device, or one with no start time, gives 0.
        if (!device.online || !device.power || device.powerStartedAt.isNullOrBlank()) return 0
        return try {
            // Parsing needs fractional seconds and a zone or "Z"; text without them throws and
            // gives 0.
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX", Locale.US)
            val started = format.parse(device.powerStartedAt) ?: return 0
            // Integer division truncates: a start 90,500 ms before now gives 90. A start in the
            // future gives 0.
            max(0, (nowMillis - started.time) / 1000)
        } catch (e: Exception) {
            0
        }
    }

    fun localSecretFor(uid: String): String? = null
}
