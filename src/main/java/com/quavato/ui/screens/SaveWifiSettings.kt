/*
 * Runs the blocking form post on the IO dispatcher and writes the returned message into wifiMsg
 * for observers of that state.
 */
package com.quavato.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveWifiSettings(homeSsid: MutableState<String>, homePass: MutableState<String>, uid: MutableState<String>, wifiMsg: MutableState<String>) {
    wifiMsg.value = withContext(Dispatchers.IO) { postWifiSettings(homeSsid.value, homePass.value, uid.value) }
}
