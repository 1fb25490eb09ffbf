/*
 * Delete outcome: required success; message and error default to null.
 */
package com.quavato.network

data class DeleteResponse(
    val success: Boolean,
    val message: String? = null,
    val error: String? = null
)
