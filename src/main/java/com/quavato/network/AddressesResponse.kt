package com.quavato.network

/**
 * addresses defaults to an empty list, so a reply without one reads as none.
 */
data class AddressesResponse(
    val success: Boolean,
    val addresses: List<AddressDto> = emptyList(),
    val error: String? = null
)
