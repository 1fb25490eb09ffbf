/*
 * Schedule record with device_id, Int enabled flag, and times and days as strings.
 */
package com.quavato.network

data class ScheduleDto(
    val id: Int,
    val device_id: Int,
    val enabled: Int,
    val on_time: String,
    val off_time: String,
    val days: String,
    val created_at: String? = null
)
