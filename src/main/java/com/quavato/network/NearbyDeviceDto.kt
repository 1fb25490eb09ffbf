/*
 * Describes one nearby device where only device_uid is required, the text fields default to null,
 * and claimed and mine default to false.
 */
package com.quavato.network

data class NearbyDeviceDto(
    val device_uid: String,
    val device_name: String? = null,
    val status: String? = null,
    val last_seen: String? = null,
    val firmware_version: String? = null,
    val claimed: Boolean = false,
    val mine: Boolean = false
)
