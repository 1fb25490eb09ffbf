/*
 * Groups email, code and password, all three required non-null strings.
 */
package com.quavato.network

data class ResetRequest(val email: String, val code: String, val password: String)
