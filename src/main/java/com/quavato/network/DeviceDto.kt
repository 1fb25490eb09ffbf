/*
 * Device record: id, device_uid, device_type and device_name are required; the rest default.
 */
package com.quavato.network

/**
 * Defaults: false for power and auto_mode, empty list for capabilities, null for every other
 * optional field, so those need null checks.
 */
data class DeviceDto(
    val id: Int,
    val device_uid: String,
    val device_type: String,
    val device_name: String,
    val status: String? = null,
    val power: Boolean = false,
    val firmware_version: String? = null,
    val last_seen: String? = null,
    val power_started_at: String? = null,
    val water_level: Double? = null,
    val tank_sensor_status: String? = null,
    val source_sensor_status: String? = null,
    val auto_mode: Boolean = false,
    val capabilities: List<String> = emptyList(),
    val warranty_start: String? = null,
    val warranty_end: String? = null,
    val created_at: String? = null,
    val last_action_type: String? = null,
    val last_action_data: String? = null,
    val last_action_at: String? = null
)
