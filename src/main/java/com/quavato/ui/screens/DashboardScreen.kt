/*
 * Renders the home dashboard for the devices held in AppState: a header with an add button, a
 * summary card of counts, one card per device, and an add prompt when the list is empty. The
 * screen only reads state and hands navigation back through the callbacks it receives. Device data
 * comes from state.devices, which a polling loop refreshes through state.loadDevices.
 */
package com.quavato.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quavato.core.AppState
import com.quavato.data.Device

import kotlinx.coroutines.delay

/**
 * Keying the LaunchedEffect on Unit means recomposition does not restart the polling loop. Leaving
 * composition cancels the coroutine, which ends the infinite loop at its next delay.
 */
@Composable
fun DashboardScreen(state: AppState, onDevice: (Device) -> Unit, onAdd: () -> Unit, onDevices: () -> Unit, onSupport: () -> Unit, onProfile: () -> Unit, onStore: () -> Unit, onWarranty: () -> Unit) {
    // Reload the device list every 20 seconds while the screen is shown
    LaunchedEffect(Unit) { while (true) { state.loadDevices(); delay(20000) } }
    // BottomNav is given "Home" and an empty lambda, while the store, warranty, support and
    // profile callbacks are passed through unchanged.
    Scaffold(bottomBar = { BottomNav("Home", {}, onStore, onWarranty, onSupport, onProfile) }, containerColor = bg) { pad ->
        LazyColumn(Modifier.fillMaxSize().padding(pad).padding(horizontal = 18.dp), verticalArrangement = Arrangement.spacedBy(15.dp)) {
            item { TopBar("NOVA CONTROL", "Pump and switch control") { FilledTonalButton(onAdd, shape = RoundedCornerShape(12.dp)) { Icon(Icons.Default.Add, null); Spacer(Modifier.width(4.dp)); Text(state.t("add")) } } }
            // Running counts only devices that are both online and powered. For example, with
            // three devices where two are online, one online device has power on, and the offline
            // one also has power true, the stats read 3, 2 and 1.
            item { Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp), colors = CardDefaults.cardColors(Color(0xFFF1F3F4))) { Column(Modifier.padding(21.dp)) { Text(state.t("smart_home"), color = subText, fontSize = 13.sp); Spacer(Modifier.height(5.dp)); Text(state.t("under_control"), color = textDark, fontSize = 21.sp, fontWeight = FontWeight.Bold); Spacer(Modifier.height(18.dp)); Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) { Stat(state.t("stat_devices"), state.devices.size.toString()); Stat(state.t("stat_online"), state.devices.count { it.online }.toString()); Stat(state.t("stat_running"), state.devices.count { it.online && it.power }.toString()) } } } }
            item { Text("My Devices", color = textDark, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
            // Keying items by id keeps each card's identity stable across reloads. Compose rejects
            // duplicate keys, so ids must be unique within the list.
            items(state.devices, key = { it.id }) { device -> DeviceCard(device, state.hindi) { onDevice(device) } }
            // This item is added only when the list is empty, offering a second route to onAdd.
            if (state.devices.isEmpty()) item { Text(state.t("no_devices"), color = subText, fontSize = 13.sp); Spacer(Modifier.height(8.dp)); Button(onAdd, Modifier.fillMaxWidth().height(50.dp)) { Text(state.t("add_device")) } }
            // This spacer leaves room below the last item.
            item { Spacer(Modifier.height(12.dp)) }
        }
    }
}
/**
 * Shows the value in large bold text above its smaller caption.
 */
@Composable private fun Stat(title: String, value: String) { Column { Text(value, color = textDark, fontSize = 22.sp, fontWeight = FontWeight.Bold); Text(title, color = subText, fontSize = 11.sp) } }
