/*
 * Holds fixed composable lambdas, created once with the object and reused, for a lazy list with
 * three sections: saved schedules, events and commands. Each section has a title item and an
 * empty-state text item. All empty-state texts use subText at 13sp.
 */
package com.quavato.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ComposableSingletonsAutomationHistoryScreens {
    /**
     * The LazyItemScope receiver matches what a lazy list item block expects, so these lambdas can
     * be passed without wrapping.
     */
    internal val savedSchedulesTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("Saved schedules")
    }
    internal val noSchedulesText: @Composable LazyItemScope.() -> Unit = {
        Text("No schedules yet.", color = subText, fontSize = 13.sp)
    }
    /**
     * Unlike the other entries, this takes a RowScope receiver, so it fits a row-scoped slot such
     * as button content rather than a list item.
     */
    internal val deleteLabel: @Composable RowScope.() -> Unit = {
        Text("Delete", color = red)
    }
    internal val eventsTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("Events")
    }
    internal val noEventsText: @Composable LazyItemScope.() -> Unit = {
        Text("No events recorded.", color = subText, fontSize = 13.sp)
    }
    /**
     * The 5dp spacer puts a gap above the Commands title, separating it from the item before it.
     */
    internal val commandsTitle: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(5.dp))
        SectionTitle("Commands")
    }
    internal val noCommandsText: @Composable LazyItemScope.() -> Unit = {
        Text("No commands recorded.", color = subText, fontSize = 13.sp)
    }
}
