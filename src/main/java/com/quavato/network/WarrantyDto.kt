/*
 * Holds nullable start and end strings and a required active flag, with no defaults.
 */
package com.quavato.network

data class WarrantyDto(
    val start: String?,
    val end: String?,
    val active: Boolean
)
