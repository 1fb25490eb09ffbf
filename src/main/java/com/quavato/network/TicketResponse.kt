/*
 * Holds a success flag plus an optional ticket or error text, both null by default.
 */
package com.quavato.network

data class TicketResponse(
    val success: Boolean,
    val ticket: TicketDto? = null,
    val error: String? = null
)
