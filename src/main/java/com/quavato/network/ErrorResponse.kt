/*
 * Error payload where success defaults to false and both text fields default to null.
 */
package com.quavato.network

data class ErrorResponse(
    val success: Boolean = false,
    val error: String? = null,
    val message: String? = null
)
