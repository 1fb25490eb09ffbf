/*
 * Carries a Razorpay payment id and its signature, both non-null strings.
 */
package com.quavato.network

data class PaymentVerifyRequest(
    val razorpay_payment_id: String,
    val razorpay_signature: String
)
