/*
 * Wraps a success flag with an optional order and optional error text.
 */
package com.quavato.network

data class OrderResponse(
    val success: Boolean,
    val order: OrderDto? = null,
    val error: String? = null
)
