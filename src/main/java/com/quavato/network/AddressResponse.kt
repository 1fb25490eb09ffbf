package com.quavato.network

/**
 * address and error both default to null; check success before reading either.
 */
data class AddressResponse(
    val success: Boolean,
    val address: AddressDto? = null,
    val error: String? = null
)
