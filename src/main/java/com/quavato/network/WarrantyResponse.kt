/*
 * Holds a success flag plus optional warranty details or error text, both null by default.
 */
package com.quavato.network

data class WarrantyResponse(
    val success: Boolean,
    val warranty: WarrantyDto? = null,
    val error: String? = null
)
