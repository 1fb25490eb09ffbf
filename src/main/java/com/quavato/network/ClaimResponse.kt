/*
 * Claim reply: a success flag, an optional message, the claimed device, or an error.
 */
package com.quavato.network

data class ClaimResponse(
    val success: Boolean,
    val message: String? = null,
    val device: DeviceDto? = null,
    val error: String? = null,
)
