package com.quavato.network

/**
 * A new delivery address; every field is sent as given.
 */
data class AddressRequest(
    val label: String,
    val address_line: String,
    val city: String,
    val state: String,
    val pincode: String,
    val phone: String
)
