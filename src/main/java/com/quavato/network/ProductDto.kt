/*
 * Describes one product; its price is integer paise and its device type may be null.
 */
package com.quavato.network

data class ProductDto(
    val id: Int,
    val sku: String,
    val name: String,
    val description: String,
    val price_paise: Int,
    val stock: Int,
    val device_type: String?
)
