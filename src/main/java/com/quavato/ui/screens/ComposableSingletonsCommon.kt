/*
 * Holds one back-arrow icon lambda, created once and shared by every place that uses it.
 */
package com.quavato.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object ComposableSingletonsCommon {
    /**
     * AutoMirrored flips the arrow in right-to-left layouts, and "Back" gives screen readers a
     * label.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }
}
