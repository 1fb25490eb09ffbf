/*
 * Pairs a success flag with an optional user and error text, both null by default.
 */
package com.quavato.network

data class MeResponse(
    val success: Boolean,
    val user: UserDto? = null,
    val error: String? = null
)
