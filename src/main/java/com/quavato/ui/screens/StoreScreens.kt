/*
 * Renders the store and order screens on a shared AppState. StoreScreen loads products and
 * addresses once and keeps the chosen delivery address in local state. It passes that address down
 * to each ProductCard, whose ORDER button sends it to createOrder with the product id and a
 * locally held quantity. AddressForm checks a new address before calling addAddress, and
 * OrdersScreen loads and lists orders. Every action button is disabled while state.busy is true,
 * and errors and messages are read back from state.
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quavato.core.AppState
import com.quavato.network.ProductDto

@Composable
fun StoreScreen(state: AppState, onBack: () -> Unit, onOrders: () -> Unit) {
  // A null value means no address is chosen, and ProductCard then hides its order controls.
  var selectedAddressId by remember { mutableStateOf<Int?>(null) }

  // Keyed on Unit, so this runs once each time the screen enters composition. Any earlier message
  // is cleared before the loads start.
  LaunchedEffect(Unit) {
    state.clearMessage()
    state.loadStore()
    state.loadAddresses()
  }

  // Select the first address when nothing is selected or the selected one is no longer in the list
  LaunchedEffect(state.addresses) {
    val current = selectedAddressId
    // Suppose address 5 was selected and the list is now [3, 7]: the selection moves to 3. If the
    // list is empty, firstOrNull gives null and the selection is cleared.
    if (current == null || state.addresses.none { it.id == current }) {
      selectedAddressId = state.addresses.firstOrNull()?.id
    }
  }

  Column(Modifier.fillMaxSize().padding(18.dp)) {
    // The trailing lambda puts an Orders action into the top bar.
    TopBar("ANURIT STORE", "Smart products", onBack) { TextButton(onOrders) { Text("Orders") } }
    state.error?.let { Text(it, color = red, fontSize = 12.sp); Spacer(Modifier.height(6.dp)) }
    state.message?.let { Text(it, color = green, fontSize = 12.sp); Spacer(Modifier.height(6.dp)) }

    // ── Address section ───────────────────────────────────────────────────
    if (state.addresses.isEmpty()) {
      // With no saved addresses only the form is shown, so nothing can be ordered until an address
      // exists.
      AddressForm(state)
      Spacer(Modifier.height(12.dp))
    } else {
      SectionTitle("Delivery address")
      Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        state.addresses.forEach { addr ->
          val isSelected = selectedAddressId == addr.id
          OutlinedButton(
            onClick = { selectedAddressId = addr.id },
            modifier = Modifier.fillMaxWidth()
          ) {
            Column(Modifier.fillMaxWidth()) {
              // A check mark in front of the label marks the selected address.
              Text("${if (isSelected) "✓ " else ""}${addr.label}")
              Text("${addr.address_line}, ${addr.city}, ${addr.state} - ${addr.pincode}", color = subText, fontSize = 12.sp)
            }
          }
        }
      }
      Spacer(Modifier.height(8.dp))
      // The form stays below the list so that more addresses can be added.
      AddressForm(state)
      Spacer(Modifier.height(12.dp))
    }

    // ── Product list ──────────────────────────────────────────────────────
    Text("Products", fontSize = 19.sp)
    Spacer(Modifier.height(8.dp))
    LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
      // Each card gets the current selection, so its order controls follow changes to the chosen
      // address.
      items(state.products) { product -> ProductCard(state, product, selectedAddressId) }
    }
  }
}

@Composable
private fun AddressForm(state: AppState) {
  var label by remember { mutableStateOf("Home") }
  var line by remember { mutableStateOf("") }
  var city by remember { mutableStateOf("") }
  var stateName by remember { mutableStateOf("") }
  var pin by remember { mutableStateOf("") }
  var phone by remember { mutableStateOf("") }
  Card(Modifier.fillMaxWidth()) {
    Column(Modifier.padding(14.dp)) {
      Text("Delivery address", fontSize = 17.sp)
      Spacer(Modifier.height(8.dp))
      OutlinedTextField(label, { label = it }, label = { Text("Label (Home, Office…)") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
      Spacer(Modifier.height(6.dp))
      OutlinedTextField(line, { line = it }, label = { Text("Street address") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
      Spacer(Modifier.height(6.dp))
      OutlinedTextField(city, { city = it }, label = { Text("City") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
      Spacer(Modifier.height(6.dp))
      OutlinedTextField(stateName, { stateName = it }, label = { Text("State") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
      Spacer(Modifier.height(6.dp))
      // Non-digits are dropped and the value is cut to six characters. For example, "56a00129"
      // becomes "5600129" and then "560012".
      OutlinedTextField(pin, { pin = it.filter(Char::isDigit).take(6) }, label = { Text("Pincode (6 digits)") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
      Spacer(Modifier.height(6.dp))
      // Phone input is filtered the same way and capped at ten digits.
      OutlinedTextField(phone, { phone = it.filter(Char::isDigit).take(10) }, label = { Text("Phone (10 digits)") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
      Spacer(Modifier.height(8.dp))
      // Street, city and state must be non-blank, with a pincode of exactly 6 digits and a phone
      // of exactly 10. The label may be blank.
      Button(
        onClick = { state.addAddress(label, line, city, stateName, pin, phone) },
        modifier = Modifier.fillMaxWidth(),
        enabled = !state.busy && line.isNotBlank() && city.isNotBlank() && stateName.isNotBlank() && pin.length == 6 && phone.length == 10
      ) { Text(if (state.busy) "SAVING..." else "SAVE ADDRESS") }
    }
  }
}

@Composable
private fun ProductCard(state: AppState, product: ProductDto, selectedAddressId: Int?) {
  // Keyed on product.id, so the quantity resets to 1 when this card shows a different product.
  var quantity by remember(product.id) { mutableStateOf(1) }
  Card(Modifier.fillMaxWidth()) {
    Column(Modifier.padding(16.dp)) {
      Text(product.name, fontSize = 18.sp)
      Text(product.description, color = subText)
      // Converts paise to rupees by dividing by 100.
      Text("₹${product.price_paise / 100}", fontSize = 20.sp)
      Text("Stock: ${product.stock}", fontSize = 12.sp)
      // Only show the order controls when there is stock AND a delivery address selected
      if (product.stock > 0 && selectedAddressId != null) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
          TextButton(onClick = { if (quantity > 1) quantity -= 1 }, enabled = !state.busy) { Text("−") }
          Text(quantity.toString(), modifier = Modifier.padding(horizontal = 12.dp, vertical = 12.dp))
          // The quantity stops at the lower of the stock and 100. With stock 3 it goes no higher
          // than 3.
          TextButton(onClick = { if (quantity < product.stock && quantity < 100) quantity += 1 }, enabled = !state.busy) { Text("+") }
          // This branch is only reached with a non-null address id, which is sent along with the
          // product id and the chosen quantity.
          Button(
            onClick = { state.createOrder(selectedAddressId, product.id, quantity) },
            enabled = !state.busy
          ) { Text("ORDER") }
        }
      } else if (product.stock <= 0) {
        // This runs only for zero or negative stock. An in-stock product with no address selected
        // shows neither the controls nor this notice.
        Text("Out of stock", color = red, fontSize = 12.sp)
      }
    }
  }
}

@Composable
fun OrdersScreen(state: AppState, onBack: () -> Unit) {
  // Orders are loaded again every time this screen enters composition.
  LaunchedEffect(Unit) { state.loadOrders() }
  Column(Modifier.fillMaxSize().padding(18.dp)) {
    TopBar("My Orders", "ANURIT STORE", onBack)
    state.error?.let { Text(it, color = red, fontSize = 12.sp); Spacer(Modifier.height(6.dp)) }
    Spacer(Modifier.height(10.dp))
    LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) { items(state.orders) { OrderItem(it) } }
  }
}
