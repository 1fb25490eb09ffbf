/*
 * Body for claiming a device by uid and secret, with an optional name.
 */
package com.quavato.network

data class ClaimRequest(
    val device_uid: String,
    val device_secret: String,
    val device_name: String? = null,
)
