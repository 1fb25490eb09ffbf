/*
 * Command result: only success is required; other fields default to null or false.
 */
package com.quavato.network

data class CommandResponse(
    val success: Boolean,
    val command_id: Long? = null,
    val queued: Boolean = false,
    val mqtt_connected: Boolean = false,
    val timer_expires_at: String? = null,
    val message: String? = null,
    val error: String? = null
)
