package com.quavato.network

// Order API
data class OrderCreateRequest(
    val address_id: Int,
    val items: List<OrderItemRequest>
)
