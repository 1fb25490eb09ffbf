/*
 * Holds user id, name and email, with a creation time that defaults to null.
 */
package com.quavato.network

data class UserDto(
    val id: Int,
    val name: String,
    val email: String,
    val created_at: String? = null
)
