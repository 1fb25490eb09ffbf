/*
 * Body of a device command, where duration_minutes is optional and defaults to null.
 */
package com.quavato.network

data class CommandRequest(
    val command: String,
    val duration_minutes: Int? = null,
)
