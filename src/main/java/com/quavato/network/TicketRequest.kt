/*
 * Body for opening a support ticket, optionally tied to a device by its id.
 */
package com.quavato.network

data class TicketRequest(
    val subject: String,
    val message: String,
    val device_id: Int? = null
)
