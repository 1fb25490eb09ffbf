/*
 * Pairs an email address with a code string in one request.
 */
package com.quavato.network

data class OtpRequest(
    val email: String,
    val code: String
)
