/*
 * Sets the editing state to false; composables reading it recompose.
 */
package com.quavato.ui.screens

import androidx.compose.runtime.MutableState

internal suspend fun stopEditing(editing: MutableState<Boolean>) { editing.value = false }
