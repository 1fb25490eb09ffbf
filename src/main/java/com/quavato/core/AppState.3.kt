package com.quavato.core

import com.quavato.data.Device
import com.quavato.network.ApiService
import com.quavato.network.DeviceDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AppState(
    private val api: ApiService,
    private val scope: CoroutineScope
) {
    private fun DeviceDto.toDevice(): Device = Device(
        id = id,
        deviceUid = device_uid,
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

    private fun replaceDevice(device: Device) {
        devices = devices.map { if (it.id == device.id) device else it }
        // A device not yet in the list is put at the front, not the end.
        if (devices.none { it.id == device.id }) {
            devices = listOf(device) + devices
        }
        if (selectedDevice?.id == device.id) selectedDevice = device
    }

    private suspend fun refreshDeviceOnce(id: Int): Device {
        val d = ok(api.device(id)).device ?: throw Exception("Device data missing")
        val device = d.toDevice()
        replaceDevice(device)
        return device
    }

    fun refreshControlData(id: Int) {
        scope.launch {
            // A failed refresh is treated as online so the timer is still fetched
            var isOnline = true
            try {
                isOnline = refreshDeviceOnce(id).online
            } catch (_: Exception) {
            }
            // An offline device has any shown timer cleared without asking the server.
            if (!isOnline) {
                activeTimer = null
                return@launch
            }
            try {
                // A failed timer fetch leaves the previous timer in place.
                activeTimer = ok(api.timer(id)).timer
            } catch (_: Exception) {
            }
        }
    }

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
        var lastError: Exception? = null
        // Eight tries with 500 ms gaps wait about 3.5 s at most. Without expectedPower, the first
        // successful refresh returns true.
        repeat(8) { attempt ->
            if (attempt > 0) delay(500)
            try {
                val device = refreshDeviceOnce(id)
                if (expectedPower == null || device.power == expectedPower) return true
            } catch (e: Exception) {
                lastError = e
            }
        }
        // The error is set if any attempt threw, even when later refreshes succeeded but never
        // matched.
        lastError?.let { error = it.message ?: "Unable to refresh device" }
        return false
    }

    private suspend fun pollAutoMode(id: Int, expected: Boolean): Boolean {
        repeat(8) { attempt ->
            if (attempt > 0) delay(500)
            try {
                if (refreshDeviceOnce(id).autoMode == expected) return true
            } catch (e: Exception) {
                // Unlike pollDevice, the first failed refresh ends polling.
                error = e.message ?: "Unable to refresh device"
                return false
            }
        }
        return false
    }

}
