/*
 * Command list and success flag; commands defaults to empty list.
 */
package com.quavato.network

data class CommandsResponse(
    val success: Boolean,
    val commands: List<CommandDto> = emptyList(),
    val error: String? = null
)
