/*
 * Holds a success flag plus an optional active timer or error text, both null by default.
 */
package com.quavato.network

data class TimerResponse(
    val success: Boolean,
    val timer: ActiveTimerDto? = null,
    val error: String? = null
)
