/*
 * Pairs a success flag with an optional device and error text, both null by default.
 */
package com.quavato.network

data class DeviceResponse(
    val success: Boolean,
    val device: DeviceDto? = null,
    val error: String? = null
)
