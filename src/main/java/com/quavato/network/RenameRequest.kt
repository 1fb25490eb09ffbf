/*
 * Wraps one required device_name string; it carries no other fields.
 */
package com.quavato.network

data class RenameRequest(
    val device_name: String
)
