/*
 * Pairs a success flag with an optional schedule or error, both defaulting null.
 */
package com.quavato.network

data class ScheduleResponse(
    val success: Boolean,
    val schedule: ScheduleDto? = null,
    val error: String? = null
)
