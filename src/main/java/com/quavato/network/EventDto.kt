/*
 * Holds one event record, linked to a device by device_id, with optional event data.
 */
package com.quavato.network

data class EventDto(
    val id: Int,
    val device_id: Int,
    val event_type: String,
    val event_data: String?,
    val created_at: String
)
