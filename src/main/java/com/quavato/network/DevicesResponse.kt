/*
 * Pairs a success flag with a device list, empty by default, and optional error text.
 */
package com.quavato.network

data class DevicesResponse(
    val success: Boolean,
    val devices: List<DeviceDto> = emptyList(),
    val error: String? = null
)
