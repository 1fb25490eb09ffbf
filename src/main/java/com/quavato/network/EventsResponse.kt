/*
 * Pairs a success flag with an event list, empty by default, and optional error text.
 */
package com.quavato.network

data class EventsResponse(
    val success: Boolean,
    val events: List<EventDto> = emptyList(),
    val error: String? = null
)
