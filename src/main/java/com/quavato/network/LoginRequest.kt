package com.quavato.network

/**
 * Property names mirror the JSON keys of the login body.
 */
data class LoginRequest(val email: String, val password: String)
