package com.quavato.network

/**
 * The running timer of a device; expires_at stays an unparsed string and active is 1 or 0.
 */
data class ActiveTimerDto(
    val id: Int,
    val device_id: Int,
    val command_id: Long?,
    val expires_at: String,
    val active: Int,
    val created_at: String
)
