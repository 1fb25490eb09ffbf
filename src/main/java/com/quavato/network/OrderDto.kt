/*
 * Holds one order record; the total is integer paise, and both provider fields may be null.
 */
package com.quavato.network

data class OrderDto(
    val id: Int,
    val user_id: Int,
    val address_id: Int,
    val status: String,
    val total_paise: Int,
    val payment_status: String,
    val payment_provider: String?,
    val provider_order_id: String?,
    val created_at: String
)
