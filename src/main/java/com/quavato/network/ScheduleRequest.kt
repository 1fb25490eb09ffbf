/*
 * Holds the schedule times and days, with a Boolean enabled that defaults to true and no id
 * fields.
 */
package com.quavato.network

data class ScheduleRequest(
    val on_time: String,
    val off_time: String,
    val days: String,
    val enabled: Boolean = true
)
