/*
 * Wraps a success flag with an order list that defaults to empty, plus an optional error.
 */
package com.quavato.network

data class OrdersResponse(
    val success: Boolean,
    val orders: List<OrderDto> = emptyList(),
    val error: String? = null
)
