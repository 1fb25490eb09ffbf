/*
 * Holds four composable lambdas, created once with the object and then shared. Two supply leading
 * icons and two supply language-choice labels.
 */
package com.quavato.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsAuthScreens {
    /**
     * The null contentDescription marks these icons as decorative, so screen readers skip them.
     */
    internal val emailIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Email, contentDescription = null)
    }
    internal val lockIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Lock, contentDescription = null)
    }
    /**
     * The RowScope receiver lets these labels go straight into row-scoped content slots, such as a
     * button's content.
     */
    internal val englishLabel: @Composable RowScope.() -> Unit = {
        Text(text = "English")
    }
    internal val hindiLabel: @Composable RowScope.() -> Unit = {
        Text(text = "हिन्दी")
    }
}
