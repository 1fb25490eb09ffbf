/*
 * Account-creation body carrying name, email and password as plain strings.
 */
package com.quavato.network

data class SignupRequest(val name: String, val email: String, val password: String)
