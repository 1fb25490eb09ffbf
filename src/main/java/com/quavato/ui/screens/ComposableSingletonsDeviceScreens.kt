/*
 * Holds the fixed icons and text labels for the device screens as top-level composable lambdas, so
 * each one is built once and the same instance is passed wherever it is used. The RowScope values
 * can only be passed where a row-scoped slot is expected, such as button content. The plain ones
 * fit any slot without a receiver.
 */
package com.quavato.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The description lets screen readers announce this icon, which has no visible text beside it.
 */
internal val addDeviceIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.AddCircle, contentDescription = "Add device")
}

/**
 * The icon's description is null because the "SCAN" text next to it already names the action, and
 * the 8.dp spacer keeps the two apart.
 */
internal val scanLabel: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Default.QrCodeScanner, contentDescription = null)
    Spacer(modifier = Modifier.width(8.dp))
    Text("SCAN")
}

internal val findNearbyLabel: @Composable RowScope.() -> Unit = {
    Text("FIND NEARBY DEVICE")
}

internal val homeWifiNameLabel: @Composable () -> Unit = {
    Text("Ghar / hotspot WiFi name")
}

internal val homeWifiPasswordLabel: @Composable () -> Unit = {
    Text("Us WiFi ka password")
}

internal val sendWifiLabel: @Composable RowScope.() -> Unit = {
    Text("SEND WIFI TO DEVICE")
}

internal val devicePasswordLabel: @Composable () -> Unit = {
    Text("Device password")
}

/**
 * Like the decrease icon, this one has no text, so its description is its only spoken label.
 */
internal val increaseTimerIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Add, contentDescription = "Increase timer")
}

internal val decreaseTimerIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Remove, contentDescription = "Decrease timer")
}

internal val startTimerLabel: @Composable RowScope.() -> Unit = {
    Text("START TIMER")
}

internal val cancelTimerLabel: @Composable RowScope.() -> Unit = {
    Text("CANCEL TIMER")
}

/**
 * Units (percent, minutes) appear only in these label strings.
 */
internal val startLevelLabel: @Composable () -> Unit = {
    Text("Start %")
}

internal val stopLevelLabel: @Composable () -> Unit = {
    Text("Stop %")
}

internal val maxRunLabel: @Composable () -> Unit = {
    Text("Max run (min)")
}
