package com.quavato.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import com.quavato.network.ApiService
import com.quavato.network.ClaimRequest
import com.quavato.network.TicketRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AppState(
    private val appContext: Context,
    private val api: ApiService,
    private val scope: CoroutineScope
) {

    /**
     * Claims a device by its ID and secret, then refreshes the device list.
     */
    fun claim(uid: String, secret: String, name: String?) {
        scope.launch {
            busy = true
            clearMessage()
            try {
                val uidClean = uid.trim()
                if (uidClean.isBlank() || secret.isBlank()) throw IllegalArgumentException("Device ID and Device Secret are required")

                // A blank or whitespace-only name is sent as null. The ID is trimmed but the
                // secret is sent exactly as typed.
                val response = ok(api.claim(ClaimRequest(uid = uidClean, secret = secret, name = name?.trim()?.ifBlank { null })))
                val device = response.device?.toDevice() ?: throw Exception("Device data missing from claim response")

                replaceDevice(device)
                screen = AppScreen.DEVICES
                // Busy is cleared and the success message set before the refresh runs, so a slow
                // or failed refresh does not hold up the claim result.
                busy = false
                message = response.message ?: "Device added"

                // A failed refresh only reports an error; the claim itself succeeded.
                try { loadDevicesInternal() } catch (e: Exception) { error = e.message ?: "Unable to refresh devices" }
            } catch (e: Exception) {
                msg(e)
            }
        }
    }

    /**
     * Unclaims a device and drops it from the local list.
     */
    fun removeDevice(id: Int) {
        scope.launch {
            busy = true
            clearMessage()
            try {
                val response = ok(api.unclaim(id))
                // A response that passes ok() but has success false still counts as a failure.
                if (!response.success) throw Exception(response.error ?: "Unable to remove device")
                devices = devices.filter { it.id != id }
                // Selection, settings and timer are cleared whether or not the removed device was
                // the one selected.
                selectedDevice = null
                settings = null; activeTimer = null; screen = AppScreen.DEVICES; busy = false; message = response.message ?: "Device removed"
            } catch (e: Exception) {
                msg(e)
            }
        }
    }

    /**
     * Loads the support tickets.
     */
    fun loadTickets() {
        scope.launch {
            try { tickets = ok(api.tickets()).tickets }
            catch (e: Exception) { error = e.message ?: "Unable to load tickets" }
        }
    }

    /**
     * Creates a support ticket from the support screen.
     */
    fun createTicket(subject: String, body: String) {
        scope.launch {
            busy = true
            clearMessage()
            try {
                if (subject.trim().length < 3) throw IllegalArgumentException("Subject too short")
                if (body.trim().length < 5) throw IllegalArgumentException("Message too short")

                ok(api.createTicket(TicketRequest(subject.trim(), body.trim())))
                // loadTickets starts its own coroutine; its failure sets error and does not undo
                // "Ticket sent".
                busy = false; message = "Ticket sent"; loadTickets()
            } catch (e: Exception) {
                msg(e)
            }
        }
    }

    /**
     * Tells whether the active network is Wi-Fi.
     */
    fun onWifi(): Boolean = try {
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val n = cm.activeNetwork ?: return false
        cm.getNetworkCapabilities(n)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    } catch (_: Exception) { false }

    /**
     * Returns the SSID of the current Wi-Fi network, or an empty string if unknown.
     */
    fun currentSsid(): String = try {
        val wm = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Surrounding quotes are stripped, and the "<unknown ssid>" placeholder becomes an empty
        // string.
        wm.connectionInfo?.ssid?.trim()?.trim('"')?.takeIf { it != "<unknown ssid>" } ?: ""
    } catch (_: Exception) { "" }

    /**
     * Loads the devices near the current Wi-Fi network.
     */
    fun loadNearby() {
        scope.launch {
            try {
                // A blank SSID is sent as null, not as an empty string.
                val ssid = currentSsid().takeIf { it.isNotBlank() }
                val response = ok(api.nearby(ssid))
                nearbyDevices = response.devices
            } catch (_: Exception) { nearbyDevices = emptyList() }
        }
    }

}
