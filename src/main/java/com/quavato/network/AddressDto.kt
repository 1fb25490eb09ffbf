package com.quavato.network

/**
 * A saved delivery address; id is what an order names as address_id.
 */
data class AddressDto(
    val id: Int,
    val label: String,
    val address_line: String,
    val city: String,
    val state: String,
    val pincode: String,
    val phone: String
)
