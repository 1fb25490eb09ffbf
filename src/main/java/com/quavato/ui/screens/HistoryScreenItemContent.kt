package com.quavato.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.quavato.network.CommandDto

// Renders one command of the history list as a full-width card.
class HistoryScreenItemContent(
    private val items: List<CommandDto>
) {
    /**
     * As an operator invoke, an instance can be called directly with the lazy item scope and a
     * position, like a composable item lambda.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws, so the item count given to the
        // lazy list must equal items.size.
        val item = items[index]
        Card(modifier = Modifier.fillMaxWidth()) { CommandCardContent(item) }
    }
}
