/*
 * Every field except success defaults to null: provider, key id, Razorpay order, order, message
 * and error.
 */
package com.quavato.network

data class PaymentCreateResponse(
    val success: Boolean,
    val provider: String? = null,
    val key_id: String? = null,
    val payment_order: RazorpayOrderDto? = null,
    val order: OrderDto? = null,
    val message: String? = null,
    val error: String? = null
)
