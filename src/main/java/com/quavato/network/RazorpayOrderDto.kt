package com.quavato.network

// Razorpay order details
data class RazorpayOrderDto(
    val id: String? = null,
    val entity: String? = null,
    val amount: Int? = null,
    val amount_due: Int? = null,
    val amount_paid: Int? = null,
    val currency: String? = null,
    val receipt: String? = null,
    val status: String? = null,
    val created_at: Long? = null
)
