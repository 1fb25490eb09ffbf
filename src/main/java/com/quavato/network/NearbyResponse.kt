/*
 * Pairs a success flag with a list of nearby devices, empty by default, and optional error text.
 */
package com.quavato.network

data class NearbyResponse(
    val success: Boolean,
    val devices: List<NearbyDeviceDto> = emptyList(),
    val error: String? = null
)
