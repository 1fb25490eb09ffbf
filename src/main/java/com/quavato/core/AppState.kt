package com.quavato.core

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

private const val DEVICE_POLL_COUNT = 8
private const val DEVICE_POLL_DELAY_MS = 500L

/**
 * All UI state is Compose snapshot state with private setters, so screens change it only through
 * these methods. Network work runs on [scope].
 */
class AppState(context: Context) {
    private val api = AnuritApi(context.applicationContext)
    private val storage = SessionStorage(context.applicationContext)

    /**
     * Stays true until bootstrap ends. That is immediate without a token, otherwise after the
     * profile request succeeds or fails.
     */
    var booting by mutableStateOf(true)
        private set
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf("")
        private set
    var message by mutableStateOf("")
        private set
    var screen by mutableStateOf(AppScreen.LOGIN)
        private set

    /** When set, [AppScreen.AUTOMATION] opens the picker/compose hub for this role. */
    var scheduleHubRole by mutableStateOf("")
        private set

    /**
     * UI language (persisted): `en` or `hi`.
     * If never chosen, [storedLangEn] is empty until [initLangFromDeviceIfUnset] runs.
     */
    var storedLangEn by mutableStateOf(storage.getLangEn())
        private set

    /** Sets [storedLangEn] once from the system language when none was chosen yet. */
    fun initLangFromDeviceIfUnset(fromSystemLanguage: String) {
        // A choice already made, including one restored from storage, is never replaced by the
        // system language.
        if (storedLangEn.isNotBlank()) return
        // Only "hi" selects Hindi. Every other system language falls back to English.
        val hi = fromSystemLanguage.equals("hi", ignoreCase = true)
        storedLangEn = if (hi) "hi" else "en"
        storage.setLangEn(storedLangEn)
    }

    val hindi get() = storedLangEn == "hi"

    fun t(key: String, en: String = key) = AppLang.t(hindi, key, en)

    fun setLangFromHindi(h: Boolean) {
        storedLangEn = if (h) "hi" else "en"
        storage.setLangEn(storedLangEn)
    }

    var email by mutableStateOf("")
        private set
    var name by mutableStateOf("")
        private set
    var customerId by mutableStateOf("")
        private set

    var otpEmail by mutableStateOf("")
        private set
    var otp by mutableStateOf("")
        private set
    var registered by mutableStateOf(false)
        private set

    var devices by mutableStateOf<List<DeviceRole>>(emptyList())
        private set
    var selectedDevice by mutableStateOf<DeviceRole?>(null)
        private set
    /** Display order of device roles. */
    var deviceDisplayOrder by mutableStateOf<List<String>>(emptyList())
        private set
    var removedCategories by mutableStateOf<Set<String>>(emptySet())
        private set

    fun navigate(to: AppScreen) {
        // Leaving the automation screen drops the pending hub role, so a later visit starts
        // without a preselected device. Notices are cleared on every move so banners do not carry
        // over.
        if (to != AppScreen.AUTOMATION) scheduleHubRole = ""
        error = ""
        message = ""
        screen = to
    }

    /**
     * Opens the schedule tab. If [deviceRole] is non-blank (e.g. from the device screen), selects that
     * device first. If blank, shows pick-device UI until a device card is tapped.
     */
    fun openScheduleTab(deviceRole: String = "") {
        error = ""
        message = ""
        if (deviceRole.isNotBlank()) {
            selectedDevice = devices.find { it.role.equals(deviceRole, ignoreCase = true) }
            deviceRole.uppercase().let { role ->
                custom = custom.filterNot { it.deviceRole.equals(role, ignoreCase = true) }
                storage.setCustomNames(custom)
            }
            scheduleHubRole = deviceRole
        } else {
            selectedDevice = null
            scheduleHubRole = ""
        }
        navigate(AppScreen.AUTOMATION)
    }

    /**
     * Clears the one-shot hub role once the automation screen has used it.
     */
    fun consumeAutomationHubIfNeeded() {
        if (scheduleHubRole.isNotEmpty()) scheduleHubRole = ""
    }

    /** Opens the store or orders screen; other screens are ignored. */
    fun openStoreScreen(to: AppScreen) {
        if (to != AppScreen.STORE && to != AppScreen.ORDERS) return
        navigate(to)
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the other jobs on this scope. Launched
     * work, including callbacks, runs on IO threads.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Kotlin runs initializers and init blocks in declaration order, so [scope] must stay declared
     * above this block.
     */
    init {
        bootstrap()
    }

    private fun bootstrap() {
        // Without a saved token there is no session to restore, so login is shown at once.
        if (!api.hasToken) {
            booting = false
            screen = AppScreen.LOGIN
            return
        }
        scope.launch {
            try {
                val user = api.getMe()
                adoptUser(user)
                loadDevicesInternal()
                screen = AppScreen.HOME
            } catch (_: Exception) {
                api.setToken("")
                screen = AppScreen.LOGIN
            } finally {
                booting = false
            }
        }
    }

    fun displayName(): String = custom.firstOrNull()?.name?.takeIf { it.isNotBlank() }
        ?: name.ifBlank { email.substringBefore("@").ifBlank { t("app") } }

    /**
     * Two or more words give their initials ("Smart Home" gives "SH"). Otherwise the first two
     * characters are used ("anu" gives "AN").
     */
    fun initials(): String {
        val parts = displayName().split(" ").filter { it.isNotBlank() }
        if (parts.size >= 2) return "${parts[0].first()}${parts[1].first()}".uppercase()
        return displayName().take(2).uppercase()
    }

    /**
     * Null means the device never reported (lastSeenMs 0). False means offline, whatever the feed
     * says. Otherwise "1", "on", "true" or "yes" in any case mean on, and a blank feed counts as
     * "0".
     */
    fun isOn(device: DeviceRole): Boolean? {
        if (device.lastSeenMs == 0L) return null
        if (!device.isOnline) return false
        val value = device.feed.ifBlank { "0" }
        return value == "1" || value.lowercase().let { it == "on" || it == "true" || it == "yes" }
    }

    /**
     * A custom name matched by role, ignoring case, wins. Otherwise the role is humanised:
     * "WATER_PUMP" gives "Water pump".
     */
    fun deviceDisplayName(device: DeviceRole?): String {
        if (device == null) return ""
        return custom.firstOrNull { it.deviceRole.equals(device.role, ignoreCase = true) }
            ?.name
            ?.takeIf { it.isNotBlank() }
            ?: device.role.replace("_", " ").lowercase().replaceFirstChar { it.uppercase() }
    }

    /**
     * Role and display name are both checked, and the first matching branch wins, so a name
     * holding both FAN and LIGHT counts as FAN. Returns "" when nothing matches.
     */
    fun deviceCategory(device: DeviceRole?): String {
        val role = device?.role.orEmpty().uppercase()
        val display = deviceDisplayName(device).uppercase()
        return when {
            role.contains("FAN") || display.contains("FAN") || role.contains("PUNKA") || display.contains("PUNKA") -> "FAN"
            role.contains("MOTOR") || role.contains("PUMP") || display.contains("MOTOR") || display.contains("PUMP") -> "MOTOR"
            role.contains("LIGHT") || role.contains("LAMP") || role.contains("LED") || display.contains("LIGHT") || display.contains("LAMP") || display.contains("LED") -> "LIGHT"
            else -> ""
        }
    }

    fun removeCategory(category: String) {
        removedCategories = removedCategories + category
        storage.addRemovedCategory(category)
        // The selected device is dropped when it belongs to the hidden category.
        if (deviceCategory(selectedDevice) == category) selectedDevice = null
        // Any category outside FAN, LIGHT and MOTOR reports "Display removed".
        message = when (category) {
            "FAN" -> "Fan removed"
            "LIGHT" -> "Light removed"
            "MOTOR" -> "Motor removed"
            else -> "Display removed"
        }
    }

    fun restoreCategory(category: String) {
        removedCategories = removedCategories - category
        storage.removeRemovedCategory(category)
        message = when (category) {
            "FAN" -> "Fan restored"
            "LIGHT" -> "Light restored"
            "MOTOR" -> "Motor restored"
            else -> "Display restored"
        }
    }

    fun clearError() { error = "" }
    fun clearMessage() { message = "" }

    /** Fetches the store URL from the backend and passes it to [onUrl]. */
    fun requestOpenStore(onUrl: (String) -> Unit) {
        error = ""
        scope.launch {
            try {
                onUrl(api.getStoreUrl())
            } catch (exception: Exception) {
                error = exception.message ?: "Could not open store"
            }
        }
    }

    var customerOrderIds by mutableStateOf("")
        private set
    var warrantyOrderId by mutableStateOf("")
        private set
    var warrantySerial by mutableStateOf("")
        private set
    var warrantyResult by mutableStateOf<WarrantyInfo?>(null)
        private set
    var warrantyHistory by mutableStateOf<List<WarrantyLookupEntry>>(emptyList())
        private set

    fun openWarrantyScreen() {
        error = ""
        message = ""
        screen = AppScreen.WARRANTY
        scope.launch {
            try {
                loadWarrantyHistoryInternal()
            } catch (_: Exception) {
                // optional — user may not have signed in yet
            }
        }
    }

    fun clearAuthNotices() {
        error = ""
        message = ""
    }

    /**
     * The auth calls share one pattern: notices are cleared and busy is set, and busy is released
     * after the try on both success and failure.
     */
    suspend fun login(userEmail: String) {
        clearAuthNotices()
        setBusy(true)
        try {
            val result = api.login(userEmail)
            // [otpEmail] comes from the server reply, not the typed text, and verify sends it.
            otpEmail = result.email
            registered = result.registered
            screen = AppScreen.OTP
            message = result.message
        } catch (error: Exception) { this.error = error.message ?: "Login failed" }
        setBusy(false)
    }

    suspend fun register(userEmail: String, phone: String, userName: String, orderIds: String) {
        clearAuthNotices()
        setBusy(true)
        try {
            // IDs are split on commas, trimmed, and blanks dropped: " A1, ,B2 " gives [A1, B2].
            val ids = orderIds.split(",").map { it.trim() }.filter { it.isNotBlank() }
            val result = api.register(userEmail, phone, userName, ids)
            otpEmail = result.email
            registered = result.registered
            screen = AppScreen.OTP
            message = result.message
        } catch (error: Exception) { this.error = error.message ?: "Signup failed" }
        setBusy(false)
    }

    suspend fun verify() {
        clearAuthNotices()
        setBusy(true)
        try {
            val result = api.verifyOtp(otpEmail, otp)
            // The token is saved before adoptUser and the device load, so a failure in either
            // still leaves it stored.
            api.setToken(result.token)
            adoptUser(result.user)
            loadDevicesInternal()
            screen = AppScreen.HOME
            message = result.message
            // The OTP is cleared only on success, so a failed attempt keeps the entered code.
            otp = ""
        } catch (error: Exception) { this.error = error.message ?: "OTP verification failed" }
        setBusy(false)
    }

    suspend fun sendForgotOtp() {
        clearAuthNotices()
        setBusy(true)
        try {
            // Uses the profile [email], not a typed field. otpEmail is set from it so verify
            // targets the same address.
            api.forgotPassword(email)
            otpEmail = email
            screen = AppScreen.OTP
            message = t("otp_sent")
        } catch (error: Exception) { this.error = error.message ?: "Unable to send OTP" }
        setBusy(false)
    }

    /**
     * Silent loads skip the busy flag and swallow errors.
     */
    fun loadDevices(silent: Boolean) {
        scope.launch {
            if (!silent) setBusy(true)
            try {
                loadDevicesInternal()
            } catch (error: Exception) {
                if (!silent) this@AppState.error = error.message ?: "Unable to load devices"
            }
            if (!silent) setBusy(false)
        }
    }

    suspend fun sendCommand(device: DeviceRole) {
        setBusy(true)
        try {
            // An unknown (null) or off state sends ON. Only a known on state sends OFF.
            val turnOn = isOn(device) != true
            val response = api.sendCommand(device.deviceId, getRole(), turnOn)
            // on is true only when the reply state is exactly "on". [turnOn] is passed as the
            // fallback.
            updateDeviceState(device.deviceId, on = response.state == "on", fallbackOn = turnOn)
            message = response.message
        } catch (error: Exception) { this.error = error.message ?: "Command failed" }
        setBusy(false)
    }

    suspend fun sendScheduleCommand() {
        val device = selectedDevice ?: return
        setBusy(true)
        try {
            // Schedule times are computed in India Standard Time, whatever the phone's zone.
            val ist = TimeZone.getTimeZone("Asia/Kolkata")
            val editText = editText
            val onText = if (editText == "OFF") onText else if (editText == "ON" || editText == "BEFORE_ON" || editText == "AFTER_OFF") onText else editText
            val offText = if (editText == "OFF") editText else if (editText == "ON" || editText == "BEFORE_ON" || editText == "AFTER_OFF") offText else offText
            val sendTimes = when (onText) {
                "BEFORE_ON", "AFTER_OFF" -> {
                    // Today's midnight in IST, with seconds and milliseconds zeroed.
                    val midnight = Calendar.getInstance(ist).apply {
                        set(Calendar.HOUR_OF_DAY, 0)
                        set(Calendar.MINUTE, 0)
                        set(Calendar.SECOND, 0)
                        set(Calendar.MILLISECOND, 0)
                    }
                    val triggerAt = midnight.timeInMillis
                    listOf(ScheduleTime(triggerAt, "ON"))
                }
                "ON", "OFF", "BETWEEN" -> {
                    val midnight = Calendar.getInstance(ist).apply {
                        timeZone = ist
                        set(Calendar.HOUR_OF_DAY, 0)
                        set(Calendar.MINUTE, 0)
                        set(Calendar.SECOND, 0)
                        set(Calendar.MILLISECOND, 0)
                    }.timeInMillis
                    val entries = mutableListOf<ScheduleTime>()
                    val onPlan = timeFromDays(onDays, onHour, onMinute, onPeriod)
                    if (onPlan != null) {
                        val onAt = scheduleAtInIst(0, onPlan.hour, onPlan.minute)
                        if (onAt == midnight) entries.add(ScheduleTime(midnight, "ON"))
                    }
                    if (onText == "BETWEEN") {
                        val offPlan = timeFromDays(offDays, offHour, offMinute, offPeriod)
                        if (offPlan != null) {
                            val offAt = scheduleAtInIst(0, offPlan.hour, offPlan.minute)
                            if (offAt == midnight) entries.add(ScheduleTime(midnight, "OFF"))
                        }
                    }
                    entries
                }
                else -> {
                    scheduleTimes().filter {
                        isScheduleOnMinuteIst(it.timeMs) || isToday(it.timeMs)
                    }
                }
            }
            val response = api.sendSchedule(
                roleId = device.deviceId,
                user = getRole(),
                times = sendTimes,
                quickSlot = "",
                onText = onText,
                offText = offText
            )
            message = response.message
        } catch (error: Exception) { this.error = error.message ?: "Schedule failed" }
        setBusy(false)
    }

    suspend fun sendImmediate() {
        val device = selectedDevice ?: return
        setBusy(true)
        try {
            val on = editText != "OFF"
            val response = api.sendCommand(device.deviceId, getRole(), on)
            updateDeviceState(device.deviceId, on = response.state == "on", fallbackOn = on)
            message = response.message
            removedCategories = removedCategories - category
            storage.removeRemovedCategory(category)
            selectedDevice = null
            screen = AppScreen.DEVICES
        } catch (error: Exception) { this.error = error.message ?: "Immediate command failed" }
        setBusy(false)
    }

    fun editScheduleRow(index: Int) {
        // An out-of-range index is ignored.
        val row = editRows.getOrNull(index) ?: return
        editText = row.cmd
        editTimeMs = row.timeMs
        editScheduleNameText = extractScheduleName(row.raw)
        val parsed = parseScheduleRawForEdit(row)
        onText = parsed.onText
        offText = parsed.offText
        onDays = parsed.onDays
        offDays = parsed.offDays
        onHour = parsed.onHour
        onMinute = parsed.onMinute
        onPeriod = parsed.onPeriod
        offHour = parsed.offHour
        offMinute = parsed.offMinute
        offPeriod = parsed.offPeriod
        editIndex = index
        navigate(AppScreen.AUTOMATION)
    }

    fun deleteScheduleRow(index: Int) {
        val row = editRows.getOrNull(index) ?: return
        // This only arms the confirmation. confirmDeleteSchedule performs the delete using this
        // index.
        editDeleteIndex = index
        editDeleteMessage = "Delete ${row.label} at ${row.time}?"
    }

    fun removeDevice() {
        // This only sets the prompt. confirmRemoveDevice acts on [selectedDevice].
        confirmRemoveMessage = "This will remove the selected device from your list."
    }

    suspend fun confirmRemoveDevice() {
        val device = selectedDevice
        // The prompt is cleared first, so it closes even when no device is selected.
        confirmRemoveMessage = ""
        if (device == null) return
        // A device without an ID is removed from the local list only, with no server call.
        // Matching by role or category can drop several entries.
        if (device.deviceId.isBlank()) {
            devices = devices.filterNot { it.role.equals(device.role, ignoreCase = true) || it.category.equals(device.category, ignoreCase = true) }
            if (selectedDevice?.role.equals(device.role, ignoreCase = true)) selectedDevice = null
            message = "Device removed"
            screen = AppScreen.DEVICES
            return
        }
        setBusy(true)
        try {
            // A failed unlink is not reported. The device is still dropped locally and the list is
            // reloaded.
            val response = runCatching { api.linkDevice(device.deviceId, remove = true) }.getOrDefault(DeviceLinkResult("Device removed", ""))
            devices = devices.filterNot { it.deviceId.equals(device.deviceId, ignoreCase = true) }
            selectedDevice = null
            message = response.message
            loadDevicesInternal()
            screen = AppScreen.DEVICES
        } catch (error: Exception) {
            this.error = error.message ?: "Unable to remove device"
        }
        setBusy(false)
    }

    suspend fun confirmDeleteSchedule() {
        val index = editDeleteIndex
        editDeleteMessage = ""
        // A negative index means no delete is pending.
        if (index < 0) return
        val row = editRows.getOrNull(index) ?: run {
            // A stale index is reset so the next confirmation does nothing.
            editDeleteIndex = -1
            return
        }
        setBusy(true)
        try {
            // A failure to send the delete becomes the message text, and the local row is deleted
            // anyway.
            val result = runCatching {
                api.sendDeleteSchedule(
                    roleId = selectedDevice?.deviceId.orEmpty(),
                    user = getRole(),
                    svcName = scheduleSvcName(row.raw),
                    scheduleTimeMs = row.timeMs,
                    cmd = row.cmd,
                    cmd2 = row.cmd2
                )
            }.getOrElse { error ->
                DeviceLinkResult(error.message ?: "Schedule delete command could not be sent", "")
            }
            deleteScheduleLocal(index)
            message = result.message
        } catch (error: Exception) {
            this.error = error.message ?: "Unable to save local schedule"
        }
        setBusy(false)
    }

    suspend fun loadHistory() {
        val device = selectedDevice ?: return
        setBusy(true)
        try {
            historyRows = api.loadHistory(device.deviceId, 10)
            screen = AppScreen.HISTORY
        } catch (error: Exception) { this.error = error.message ?: "Unable to load history" }
        setBusy(false)
    }

    suspend fun renameDevice() {
        val nextName = renameText.trim()
        // The name is trimmed first, so whitespace-only input is rejected.
        if (nextName.isBlank()) { error = "Name cannot be empty"; return }
        setBusy(true)
        try {
            // A blank [renameRole] renames the account. The new name goes in the first entry of
            // [custom], which displayName reads, and SWITCH1 gets the same name.
            if (renameRole.isBlank()) {
                // A failed server save is ignored, and the name is still applied locally.
                val response = runCatching { api.saveName(getRole(), nextName) }.getOrDefault("")
                name = nextName
                custom = listOf(DeviceName(nextName, nextName), DeviceName("SWITCH1", nextName)) +
                    custom.filterNot { it.deviceRole.equals("SWITCH1", ignoreCase = true) }
                storage.setCustomNames(custom)
                message = response.ifBlank { "Name saved" }
            } else {
                val response = api.saveDeviceName(getRole(), renameRole, nextName)
                // Any existing entry for the role is replaced, ignoring case, so each role keeps
                // one custom name.
                custom = custom.filterNot { it.deviceRole.equals(renameRole, ignoreCase = true) } + DeviceName(renameRole, nextName)
                storage.setCustomNames(custom)
                message = response.message
            }
            renameRole = ""
            renameText = ""
        } catch (error: Exception) { this.error = error.message ?: "Name save failed" }
        setBusy(false)
    }

    suspend fun loadCustomerData() {
        // Ensure the user is logged in before attempting to load their data
        if (!api.hasToken) return
        try {
            customerOrderIds = api.getCustomerOrderIds().orderIds
            loadWarrantyHistoryInternal()
        } catch (error: Exception) {
            this.error = error.message ?: "Unable to load customer details"
        }
    }

    suspend fun saveOrderIds() {
        setBusy(true)
        try {
            val ids = customerOrderIds.split(",").map { it.trim() }.filter { it.isNotBlank() }
            customerOrderIds = api.saveCustomerOrderIds(ids).orderIds
            message = "Order IDs saved"
            loadWarrantyHistoryInternal()
        } catch (error: Exception) { this.error = error.message ?: "Unable to save order IDs" }
        setBusy(false)
    }

    /** Store/Orders screen — load customer IDs and warranty history once on entry. */
    fun openStoreOrdersData() {
        scope.launch {
            try {
                loadCustomerData()
            } catch (_: Exception) {
                // optional for guest browsing
            }
        }
    }

    suspend fun lookupWarranty() {
        val orderId = warrantyOrderId.trim()
        if (orderId.isBlank()) { error = "Order ID required"; return }
        setBusy(true)
        try {
            // The serial is optional and sent trimmed. A failed lookup clears the previous result.
            warrantyResult = api.lookupWarranty(orderId, warrantySerial.trim())
        } catch (error: Exception) {
            warrantyResult = null
            this.error = error.message ?: "Warranty lookup failed"
        }
        setBusy(false)
    }

    private suspend fun loadWarrantyHistoryInternal() {
        // Skip protected endpoints without a session token.
        if (!api.hasToken) {
            warrantyHistory = emptyList()
            return
        }
        val result = api.getWarrantyHistory()
        val status = result["warranty_status"]
        // Only a list of maps under "warranty_status" is read. Anything else gives an empty
        // history, and non-map items are skipped.
        warrantyHistory = (status as? List<*>)?.mapNotNull { item ->
            val row = item as? Map<*, *> ?: return@mapNotNull null
            WarrantyLookupEntry(
                orderId = row["order_id"]?.toString().orEmpty(),
                serial = row["serial"]?.toString().orEmpty(),
                warrantyOk = (row["warranty_ok"] as? Boolean) ?: (row["warrantyOk"] as? Boolean) ?: true,
                invoicePath = row["invoicePath"]?.toString().orEmpty(),
                createdAt = row["createdAt"]?.toString().orEmpty()
            )
        }.orEmpty()
    }

    fun logout() {
        api.setToken("")
        custom = emptyList()
        storage.setCustomNames(emptyList())
        devices = emptyList()
        selectedDevice = null
        registered = false
        scheduleHubRole = ""
        historyRows = emptyList()
        editRows = emptyList()
        scheduleEntries = emptyList()
        customerOrderIds = ""
        warrantyOrderId = ""
        warrantySerial = ""
        warrantyResult = null
        warrantyHistory = emptyList()
        // Clearing the language lets initLangFromDeviceIfUnset pick it from the system again.
        storedLangEn = ""
        storage.setLangEn("")
        message = ""
        error = ""
        screen = AppScreen.LOGIN
    }

    private fun adoptUser(user: AuthUser?) {
        // A null user leaves the current profile untouched.
        user ?: return
        email = user.email
        name = user.name
        customerId = user.customerId
        // Custom names are replaced only when a nameMap is sent. Non-string values are dropped.
        if (user.nameMap != null) {
            val names = user.nameMap.mapNotNull { (role, value) ->
                (value as? String)?.let { DeviceName(role, it) }
            }
            custom = names
            storage.setCustomNames(names)
        }
        storage.saveUserProfile(user)
    }

    /**
     * Prefers email, then customerId, then "guest".
     */
    private fun getRole(): String = email.ifBlank { customerId.ifBlank { email }.ifBlank { "guest" } }

    /**
     * Online means seen within the last 30 s. A time of 0 never counts.
     */
    private fun isOnline(time: Long) = time > 0L && (System.currentTimeMillis() - time) < 30_000L

    private fun parseTime(type: String, label: String): Long {
        val parsed = if (type == "ON") parseTimeMs(label) else if (type == "OFF") parseTimeMs(label) else null
        return parsed ?: 0L
    }

    /**
     * Expects "hh:mm AM/PM": "07:30 PM" gives 19:30 IST today, and "12:15 AM" gives 00:15.
     * Unparseable minutes become 0, and a non-numeric hour returns null.
     */
    private fun parseTimeMs(label: String): Long? {
        val hh = label.take(2).toIntOrNull() ?: return null
        val mm = label.getOrNull(3).toString().let { if (it.length == 1) "${label.getOrNull(3)}${label.getOrNull(4)}" else "" }
        val pm = label.endsWith("PM")
        val hour = when {
            pm && hh < 12 -> hh + 12
            !pm && hh == 12 -> 0
            else -> hh
        }
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"))
        val minute = mm.toIntOrNull() ?: 0
        val now = calendar.timeInMillis
        return calendar.apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            // A time already past by more than 1 s moves to the next day.
            if (timeInMillis < now - 1_000L) add(Calendar.DAY_OF_YEAR, 1)
        }.timeInMillis
    }

    /**
     * Takes the leading number of the label: "2_Fan" gives "SWITCH2".
     */
    private fun assignedFan(row: ScheduleViewRow): String? =
        "SWITCH${Regex("""^(\d+)_""").find(row.label.trim())?.groupValues?.get(1)}".takeIf { it.startsWith("SWITCH") && it != "SWITCH" }

    /**
     * Only these four type and hour-prefix pairs map to a slot. Everything else gives null.
     */
    private fun scheduleSlot(type: String, time: String): String? =
        when {
            type == "ON" && time.startsWith("06") -> "ON_06AM"
            type == "ON" && time.startsWith("09") -> "ON_09AM"
            type == "OFF" && time.startsWith("09") -> "OFF_09PM"
            type == "OFF" && time.startsWith("12") -> "OFF_12AM"
            else -> null
        }

    private fun isToday(mtime: Long) = mtime > 0L
}
