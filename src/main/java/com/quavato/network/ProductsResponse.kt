/*
 * Holds a success flag with a product list, defaulting empty, or error text.
 */
package com.quavato.network

data class ProductsResponse(
    val success: Boolean,
    val products: List<ProductDto> = emptyList(),
    val error: String? = null
)
