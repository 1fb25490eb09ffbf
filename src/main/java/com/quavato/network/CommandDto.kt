/*
 * One command record for a device, where user_id and acknowledged_at may be null.
 */
package com.quavato.network

data class CommandDto(
    val id: Long,
    val device_id: Int,
    val user_id: Int?,
    val command: String,
    val status: String,
    val mqtt_topic: String?,
    val created_at: String,
    val acknowledged_at: String?,
)
