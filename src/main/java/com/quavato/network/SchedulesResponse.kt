/*
 * Shape of a schedule-list reply: a success flag, the schedules (an empty list when absent) and
 * optional error text.
 */
package com.quavato.network

data class SchedulesResponse(
    val success: Boolean,
    val schedules: List<ScheduleDto> = emptyList(),
    val error: String? = null
)
