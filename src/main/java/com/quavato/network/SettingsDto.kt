/*
 * Device settings as sent back by the server, with auto_mode carried as an Int.
 */
package com.quavato.network

data class SettingsDto(
    val device_id: Int,
    val auto_mode: Int,
    val low_start_level: Double,
    val target_stop_level: Double,
    val max_run_minutes: Int
)
