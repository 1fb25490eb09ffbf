/*
 * Reply to a settings read or update: optional settings, command id, message or error.
 */
package com.quavato.network

data class SettingsResponse(
    val success: Boolean,
    val settings: SettingsDto? = null,
    val command_id: Long? = null,
    val message: String? = null,
    val error: String? = null
)
