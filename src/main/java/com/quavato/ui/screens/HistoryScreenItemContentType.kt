package com.quavato.ui.screens

import com.quavato.network.CommandDto

// Resolves the lazy list content type for the item at the given index.
class HistoryScreenItemContentType(
    private val contentType: (CommandDto) -> Any?,
    private val items: List<CommandDto>
) : Function1<Int, Any?> {
    /**
     * Index must lie within items; an out-of-range index throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
