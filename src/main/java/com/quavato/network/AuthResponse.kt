/*
 * Reply for every auth call: a success flag plus optional token, user, error and OTP flag.
 */
package com.quavato.network

data class AuthResponse(
    val success: Boolean,
    val message: String? = null,
    val token: String? = null,
    val user: UserDto? = null,
    val error: String? = null,
    val needs_otp: Boolean = false,
)
