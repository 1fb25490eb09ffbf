/*
 * Body for changing settings; auto_mode is a Boolean here, unlike the Int in SettingsDto.
 */
package com.quavato.network

data class SettingsUpdateRequest(
    val auto_mode: Boolean,
    val low_start_level: Double,
    val target_stop_level: Double,
    val max_run_minutes: Int
)
