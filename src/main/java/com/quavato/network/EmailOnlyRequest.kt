package com.quavato.network

/**
 * Body of the calls that need only an email: resend OTP and forgot password.
 */
data class EmailOnlyRequest(val email: String)
