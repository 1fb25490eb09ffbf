/*
 * Keeps two lazy-list item lambdas, created once and shared: a section title and a plain vertical
 * gap.
 */
package com.quavato.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsDashboardScreen {
    internal val myDevicesTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("My Devices", null, null)
    }
    /**
     * Emits only an 8dp-high spacer, so placing it as its own list item gives a fixed vertical
     * gap.
     */
    internal val listSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(8.dp))
    }
}
