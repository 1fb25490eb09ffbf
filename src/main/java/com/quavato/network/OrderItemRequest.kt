/*
 * Pairs a product id with the quantity requested of it.
 */
package com.quavato.network

data class OrderItemRequest(
    val product_id: Int,
    val qty: Int
)
