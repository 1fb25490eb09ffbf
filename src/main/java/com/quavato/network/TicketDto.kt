/*
 * A support ticket as sent back by the server; device_id may be null.
 */
package com.quavato.network

data class TicketDto(
    val id: Int,
    val user_id: Int,
    val device_id: Int? = null,
    val subject: String,
    val message: String,
    val status: String,
    val created_at: String
)
