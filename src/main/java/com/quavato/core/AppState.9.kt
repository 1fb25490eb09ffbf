package com.quavato.core

import com.quavato.data.Device
import com.quavato.network.AddressRequest
import com.quavato.network.ApiService
import com.quavato.network.OrderCreateRequest
import com.quavato.network.OrderItemRequest
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This file is an excerpt of the AppState class. It covers the network loading and
// submission actions (commands, addresses, orders), the message reset, and the
// running-time and local-secret helpers. The members used here that are declared
// elsewhere in the class are listed below:
//   fun setBusy(busy: Boolean)
//   var error: String?
//   var message: String?
//   var commands: List<CommandDto>
//   var addresses: List<AddressDto>
//   var lastOrder: OrderDto?
//   private fun msg(e: Exception)
//   private fun <T> ok(response: Response<T>): T
//   fun loadStore()
//   fun loadOrders()
class AppState(
    private val api: ApiService,
    private val scope: CoroutineScope
) {
    fun loadCommands(id: Int) {
        scope.launch { try { commands = ok(api.commands(id)).commands } catch (e: Exception) { error = e.message ?: "Unable to load command history" } }
    }
    fun loadAddresses() {
        scope.launch { try { addresses = ok(api.addresses()).addresses } catch (e: Exception) { error = e.message ?: "Unable to load addresses" } }
    }
    fun addAddress(label: String, line: String, city: String, state: String, pincode: String, phone: String) {
        scope.launch {
            setBusy(true); clearMessage(); try {
                // A blank label becomes "Home". The other fields are only trimmed.
                val r = ok(api.addAddress(AddressRequest(label.trim().ifBlank { "Home" }, line.trim(), city.trim(), state.trim(), pincode.trim(), phone.trim())))
                if (!r.success) throw Exception(r.error ?: "Address failed"); setBusy(false); message = "Address saved"; loadAddresses()
            } catch (e: Exception) { msg(e) }
        }
    }
    fun createOrder(addressId: Int, productId: Int, qty: Int) {
        scope.launch {
            setBusy(true); clearMessage(); try {
                // This check sits inside the try, so a quantity outside 1..100 reaches msg(e) and
                // no request is sent.
                require(qty in 1..100) { "Invalid quantity" }
                val r = ok(api.createOrder(OrderCreateRequest(addressId, listOf(OrderItemRequest(productId, qty)))))
                // A response with success but no order still counts as a failure.
                if (!r.success || r.order == null) throw Exception(r.error ?: "Order failed"); lastOrder = r.order; setBusy(false); message = "Order #${r.order.id} created"; loadOrders(); loadStore()
            } catch (e: Exception) { msg(e) }
        }
    }
    fun clearMessage() { error = null; message = null }
    fun runningSeconds(device: Device, nowMillis: Long = System.currentTimeMillis()): Long {
        // Offline, powered-off or missing start time all count as not running, so the result is 0.
        if (!device.online || !device.power || device.powerStartedAt.isNullOrBlank()) return 0
        return try {
            // X accepts either a trailing Z or a numeric offset. Text that fails to parse falls to
            // the catch and yields 0.
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX", Locale.US)
            val started = format.parse(device.powerStartedAt) ?: return 0
            // Negative spans, where the start time is later than nowMillis, clamp to 0. Integer
            // division truncates: started 10:00:00.000Z and now 10:01:30.500Z gives 90.
            max(0, (nowMillis - started.time) / 1000)
        } catch (e: Exception) {
            0
        }
    }

    fun localSecretFor(uid: String): String? = null
}
