package com.quavato.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.quavato.core.AppState

// Merges the device's access point, scanned WiFi names and nearby device UIDs into one list without duplicates
internal suspend fun refreshDeviceList(state: AppState, context: Context, found: MutableState<List<String>>) {
    state.loadNearby().join()
    val ap = probeEspAp(context)
    scanWifi(context, state, found)
    // distinct() keeps first occurrences, so the access point stays ahead of scanned names and
    // nearby UIDs.
    found.value = (ap + found.value + state.nearbyDevices.map { it.device_uid.uppercase() }).distinct()
}
