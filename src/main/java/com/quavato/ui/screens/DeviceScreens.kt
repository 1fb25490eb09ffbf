/*
 * These are the device screens: a filtered list, the add flow, and the control page for one
 * device. All three read and change the shared AppState. Taps call its methods, such as
 * openCatalog, renameDevice, setPower, timer, saveSettings and removeDevice, and the screens
 * redraw from the fields those calls update, such as busy, error, message, settings and
 * activeTimer. The add screen keeps its form in local state and hands the ID, password and name to
 * onClaim; the ID can come from a QR scan or from a list of nearby IDs. The details screen asks
 * for fresh data every 20 seconds and, while the device runs, ticks a clock once a second.
 */
package com.quavato.ui.screens

import android.Manifest
import android.content.Context
import android.net.wifi.WifiManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.quavato.core.AppState
import com.quavato.data.Device
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun DevicesScreen(state: AppState, onBack: () -> Unit, onAdd: () -> Unit, onOpen: (Device) -> Unit) {
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The trailing lambda fills TopBar's trailing slot, so the add icon sits at the end of the
        // bar.
        item { TopBar(state.t("devices"), state.t("app"), onBack) { IconButton(onAdd, content = addDeviceIcon) } }
        // The catalog's type filter, changeable here: null shows every device.
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each pair is a filter value and an English fallback label; the null entry looks
                // up the key "all" and selects every device.
                listOf(null to "All", "fan" to "Fan", "pump" to "Pump", "light" to "Light").forEach { (type, label) ->
                    FilterChip(selected = state.catalogFilter == type, onClick = { state.openCatalog(type) }, label = { Text(state.t(type ?: "all", label)) })
                }
            }
        }
        state.message?.let { item { InlineSuccess(it) } }
        state.error?.let { item { InlineError(it) } }
        // Recomputed on each recomposition, so a change to the filter or to the devices shows at
        // once.
        val list = state.devicesInCatalog()
        // Keyed by device id; tapping a card passes that device to onOpen.
        items(list, key = { it.id }) { device -> DeviceCard(device, state.hindi) { onOpen(device) } }
        // With nothing to show, a hint and an add button replace the list.
        if (list.isEmpty()) item {
            Text(state.t("no_devices"), color = subText, fontSize = 13.sp)
            Button(onAdd, Modifier.fillMaxWidth()) { Text(state.t("add_device")) }
        }
    }
}

/**
 * The device's own access point when the phone is on it (a Wi-Fi named ANURIT-…), else none.
 */
internal fun probeEspAp(context: Context): List<String> {
    // The WifiManager is taken from the application context rather than from the screen's context.
    val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    // The platform reports the SSID in double quotes, so they are trimmed, and uppercasing makes
    // the prefix check case-insensitive: "anurit-7" becomes ANURIT-7. A null connection or SSID
    // returns an empty list.
    val ssid = wifi.connectionInfo?.ssid?.trim('"')?.uppercase() ?: return emptyList()
    // The result holds at most one entry, the network the phone is on now.
    return if (ssid.startsWith("ANURIT-")) listOf(ssid) else emptyList()
}

/**
 * Puts the device access points of the last Wi-Fi scan into [found]; a scan that is not allowed
 * shows its reason.
 */
internal fun scanWifi(context: Context, state: AppState, found: MutableState<List<String>>) {
    val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    try {
        // startScan only asks for a scan, and scanResults is read right away.
        wifi.startScan()
        // Names are uppercased before the prefix check, so case does not matter. Two access points
        // with the same name appear twice.
        found.value = wifi.scanResults.map { it.SSID.uppercase() }.filter { it.startsWith("ANURIT-") }
    } catch (e: SecurityException) {
        // The platform throws SecurityException when the scan lacks permission; its message, or a
        // fixed text, goes to state.error.
        state.error = e.message ?: "WiFi scan not allowed"
    }
}

@Composable
fun AddDeviceScreen(state: AppState, onBack: () -> Unit, onClaim: (String, String, String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // uid is held as a MutableState object, not delegated, so the scanner callback, the nearby
    // list and saveWifiSettings all read and write the same holder. homeSsid, homePass, wifiMsg
    // and found are passed around the same way.
    val uid = remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    // Filled by refreshDeviceList after the permission prompt; it starts empty, so no nearby rows
    // show at first.
    val found = remember { mutableStateOf<List<String>>(emptyList()) }
    val homeSsid = remember { mutableStateOf("") }
    val homePass = remember { mutableStateOf("") }
    val wifiMsg = remember { mutableStateOf("") }
    // The camera reads the device's QR label; its text, trimmed, is the device ID.
    val scanner = rememberLauncherForActivityResult(ScanContract()) { result -> result.contents?.let { uid.value = it.trim() } }
    // The Wi-Fi scan needs location; the server's nearby list and the current access point do not.
    val findNearby = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { scope.launch { refreshDeviceList(state, context, found) } }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { TopBar(state.t("add_device"), state.t("app"), onBack) }
        item { OutlinedButton({ scanner.launch(ScanOptions().setPrompt(state.t("scan"))) }, Modifier.fillMaxWidth(), content = scanLabel) }
        item { OutlinedTextField(uid.value, { uid.value = it }, Modifier.fillMaxWidth(), label = { Text(state.t("device_id", "Device ID")) }, singleLine = true) }
        item { OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = devicePasswordLabel, visualTransformation = PasswordVisualTransformation(), singleLine = true) }
        item { OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text(state.t("custom_name")) }, singleLine = true) }
        state.error?.let { item { InlineError(it) } }
        state.message?.let { item { InlineSuccess(it) } }
        item {
            // Enabled only when the app is not busy and both the ID and the password are
            // non-blank; a whitespace-only value counts as blank. The name may stay empty.
            Button({ onClaim(uid.value, password, name) }, Modifier.fillMaxWidth(), enabled = !state.busy && uid.value.isNotBlank() && password.isNotBlank()) {
                Text(state.t("add"), fontWeight = FontWeight.Bold)
            }
        }
        // The permission callback ignores whether access was granted and always runs
        // refreshDeviceList, so a denial still refreshes the list.
        item { OutlinedButton({ findNearby.launch(Manifest.permission.ACCESS_FINE_LOCATION) }, Modifier.fillMaxWidth(), content = findNearbyLabel) }
        // Tapping an ID fills the ID field; the password is filled only when state holds a local
        // secret for that ID, otherwise it is left as it was.
        items(found.value) { id ->
            TextButton({ uid.value = id; state.localSecretFor(id)?.let { password = it } }, Modifier.fillMaxWidth()) { Text(id) }
        }
        item { OutlinedTextField(homeSsid.value, { homeSsid.value = it }, Modifier.fillMaxWidth(), label = homeWifiNameLabel, singleLine = true) }
        item { OutlinedTextField(homePass.value, { homePass.value = it }, Modifier.fillMaxWidth(), label = homeWifiPasswordLabel, visualTransformation = PasswordVisualTransformation(), singleLine = true) }
        // Sends the home network name and password, together with the current ID, in a coroutine
        // tied to this screen.
        item { Button({ scope.launch { saveWifiSettings(homeSsid, homePass, uid, wifiMsg) } }, Modifier.fillMaxWidth(), content = sendWifiLabel) }
        // The Wi-Fi result line appears only when wifiMsg is non-blank.
        if (wifiMsg.value.isNotBlank()) item { Text(wifiMsg.value, color = blue, fontSize = 13.sp) }
    }
}

@Composable
fun DeviceDetailsScreen(state: AppState, onBack: () -> Unit, onAutomation: () -> Unit, onHistory: () -> Unit) {
    // With no device selected the screen draws nothing. The return comes before every remember
    // call, so the composable's structure stays the same while a device is selected.
    val device = state.selectedDevice ?: return
    val scope = rememberCoroutineScope()
    val editing = remember { mutableStateOf(false) }
    // Keyed on device.id, so opening another device resets the edit field to that device's name.
    var newName by remember(device.id) { mutableStateOf(device.name) }
    // The timer length starts at 10 minutes and is not keyed, so it keeps its value while the
    // screen stays composed.
    var minutes by remember { mutableStateOf(10) }
    val settings = state.settings
    // Keyed on settings, so each new settings object from the server resets these fields and drops
    // any edits not yet saved. Auto mode is on only when auto_mode == 1.
    var auto by remember(settings) { mutableStateOf(settings?.auto_mode == 1) }
    // Levels are shown as whole numbers, so 35.7 shows as 35; a null setting gives an empty field.
    var low by remember(settings) { mutableStateOf(settings?.low_start_level?.toInt()?.toString() ?: "") }
    var stop by remember(settings) { mutableStateOf(settings?.target_stop_level?.toInt()?.toString() ?: "") }
    var maxRun by remember(settings) { mutableStateOf(settings?.max_run_minutes?.toString() ?: "") }
    // Keeps the device and its timer current while the screen shows.
    LaunchedEffect(device.id) { while (true) { state.refreshControlData(device.id); delay(20000) } }
    // A saved name ends the edit.
    LaunchedEffect(state.renameTick) { stopEditing(editing) }
    // Redraws the running time once a second while the device runs.
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    // Keyed on power, so switching on starts the loop and switching off cancels it. The loop reads
    // the device captured at launch, which stays on until the effect restarts.
    LaunchedEffect(device.power) { while (device.power) { now = System.currentTimeMillis(); delay(1000) } }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The subtitle tracks online or offline as the polling refreshes the device.
        item { TopBar(device.name, state.t(if (device.online) "online" else "offline"), onBack) }
        item {
            if (editing.value) {
                OutlinedTextField(newName, { newName = it }, Modifier.fillMaxWidth(), label = { Text(state.t("custom_name")) }, singleLine = true)
                Row {
                    // Save only calls renameDevice. Editing ends when state.renameTick changes,
                    // not on the tap, so the field stays open until that happens.
                    Button({ state.renameDevice(device.id, newName) }, enabled = !state.busy) { Text(state.t("save")) }
                    // Cancel closes the editor without resetting newName; the Rename button resets
                    // it on the next open.
                    TextButton({ scope.launch { stopEditing(editing) } }) { Text(state.t("cancel")) }
                }
            } else {
                // Copies the current name into the field before opening it, so stale text from an
                // earlier edit is dropped.
                TextButton({ newName = device.name; editing.value = true }) { Text(state.t("rename")) }
            }
        }
        state.error?.let { item { InlineError(it) } }
        state.message?.let { item { InlineSuccess(it) } }
        item {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(state.t(if (device.power) "pump_on" else "pump_off"), color = if (device.power) green else subText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    // now only moves on while the device is on, so the count changes each second
                    // only then.
                    val secs = state.runningSeconds(device, now)
                    // Hours are not wrapped: 3725 seconds gives 3725/3600 = 1, 3725/60 % 60 = 2
                    // and 3725 % 60 = 5, shown as 1:02:05.
                    if (secs > 0) Text("${state.t("running")}: %d:%02d:%02d".format(secs / 3600, secs / 60 % 60, secs % 60), color = textDark)
                    device.waterLevel?.let { Text("💧 ${it.toInt()}%", color = blue) }
                    // Each sensor line shows only when the device reports that status.
                    device.tankSensorStatus?.let { Text("Tank sensor: $it", color = subText, fontSize = 12.sp) }
                    device.sourceSensorStatus?.let { Text("Source sensor: $it", color = subText, fontSize = 12.sp) }
                    // Asks for the opposite of the power state last received; the screen shows the
                    // change only when state updates the device.
                    Button({ state.setPower(device.id, !device.power) }, Modifier.fillMaxWidth(), enabled = !state.busy) {
                        Text(state.t(if (device.power) "turn_off" else "turn_on"), fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
        // The timer card shows only when the device lists the "timer" capability.
        if ("timer" in device.capabilities) item {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The buttons keep the length between 1 and 24 * 60 = 1440 minutes; taps
                        // past either end do nothing.
                        IconButton({ if (minutes > 1) minutes -= 1 }, content = decreaseTimerIcon)
                        Text("$minutes min", fontSize = 16.sp)
                        IconButton({ if (minutes < 24 * 60) minutes += 1 }, content = increaseTimerIcon)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button({ state.timer(device.id, minutes) }, enabled = !state.busy, content = startTimerLabel)
                        OutlinedButton({ state.cancelTimer(device.id) }, enabled = !state.busy, content = cancelTimerLabel)
                    }
                    // The end time is shown as the raw string the server sent.
                    state.activeTimer?.let { Text("Timer ends ${it.expires_at}", color = blue, fontSize = 13.sp) }
                }
            }
        }
        // The auto mode card shows only when the device lists the "auto_mode" capability.
        if ("auto_mode" in device.capabilities) item {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Auto mode", Modifier.weight(1f))
                        Switch(auto, { auto = it })
                    }
                    // The number keyboard is only a hint, so the fields can still hold any text.
                    val number = KeyboardOptions(keyboardType = KeyboardType.Number)
                    OutlinedTextField(low, { low = it }, Modifier.fillMaxWidth(), label = startLevelLabel, keyboardOptions = number, singleLine = true)
                    OutlinedTextField(stop, { stop = it }, Modifier.fillMaxWidth(), label = stopLevelLabel, keyboardOptions = number, singleLine = true)
                    OutlinedTextField(maxRun, { maxRun = it }, Modifier.fillMaxWidth(), label = maxRunLabel, keyboardOptions = number, singleLine = true)
                    // Text that is not a number goes on as -1, which saveSettings rejects with its message.
                    Button({ state.saveSettings(device.id, auto, low.toDoubleOrNull() ?: -1.0, stop.toDoubleOrNull() ?: -1.0, maxRun.toIntOrNull() ?: -1) }, Modifier.fillMaxWidth(), enabled = !state.busy) {
                        Text(state.t("save"))
                    }
                }
            }
        }
        item {
            // Both buttons take weight(1f), so they split the row evenly.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onAutomation, Modifier.weight(1f)) { Text(state.t("schedule")) }
                OutlinedButton(onHistory, Modifier.weight(1f)) { Text(state.t("history")) }
            }
        }
        // A tap asks state to remove the device at once; this screen shows no confirmation.
        item { TextButton({ state.removeDevice(device.id) }, Modifier.fillMaxWidth(), enabled = !state.busy) { Text(state.t("remove"), color = red) } }
    }
}
