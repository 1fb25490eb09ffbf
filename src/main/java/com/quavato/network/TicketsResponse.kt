/*
 * Holds a success flag, a ticket list defaulting to empty, and optional error text.
 */
package com.quavato.network

data class TicketsResponse(
    val success: Boolean,
    val tickets: List<TicketDto> = emptyList(),
    val error: String? = null
)
