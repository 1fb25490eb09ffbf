package com.quavato.ui.screens

import com.quavato.network.CommandDto

// Resolves the lazy list key for the item at the given index.
class HistoryScreenItemKey(
    private val key: (CommandDto) -> Any,
    private val items: List<CommandDto>
) : Function1<Int, Any> {
    /**
     * Index must lie within items, or items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
