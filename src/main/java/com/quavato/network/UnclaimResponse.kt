/*
 * Holds a success flag, optional message, device and error, each null by default.
 */
package com.quavato.network

data class UnclaimResponse(
    val success: Boolean,
    val message: String? = null,
    val device: DeviceDto? = null,
    val error: String? = null
)
