/*
 * Three account screens draw straight from the shared AppState: a support form with the user's
 * tickets, the profile with language choice and logout, and a warranty list with one card per
 * device. Each reads state fields such as tickets, devices, currentUser, error and message while
 * it composes, so a change made through AppState's calls shows on the next recomposition. Taps go
 * back through AppState methods or through the onBack and onLogout callbacks. Only the support
 * screen asks for data on entry; the other two show what state already holds.
 */
package com.quavato.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quavato.BuildConfig
import com.quavato.core.AppState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun SupportScreen(state: AppState, onBack: () -> Unit) {
    var subject by remember { mutableStateOf("") }
    var body by remember { mutableStateOf("") }
    // Keyed on Unit, so the tickets load once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { state.loadTickets() }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { TopBar(state.t("support"), state.t("app"), onBack) }
        item { OutlinedTextField(subject, { subject = it }, Modifier.fillMaxWidth(), label = { Text(state.t("subject", "Subject")) }, singleLine = true) }
        item { OutlinedTextField(body, { body = it }, Modifier.fillMaxWidth(), label = { Text(state.t("message", "Message")) }, minLines = 3) }
        // The error and the message each become a list item only when they are non-null.
        state.error?.let { item { InlineError(it) } }
        state.message?.let { item { InlineSuccess(it) } }
        // Disabled while state.busy, so a second tap cannot send the same ticket while one is in
        // flight. The subject and body fields are not cleared here.
        item { Button({ state.createTicket(subject, body) }, Modifier.fillMaxWidth(), enabled = !state.busy) { Text(state.t("send", "SEND")) } }
        // Rows are keyed by ticket id so they keep their identity when the list reloads; two
        // tickets with the same id would make LazyColumn throw.
        items(state.tickets, key = { it.id }) { ticket ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text(ticket.subject, color = textDark, fontWeight = FontWeight.SemiBold)
                    Text("${ticket.status}  •  ${ticket.created_at}", color = subText, fontSize = 12.sp)
                }
            }
        }
    }
}

@Composable
fun ProfileScreen(state: AppState, onBack: () -> Unit, onLogout: () -> Unit) {
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { TopBar(state.t("profile"), state.t("app"), onBack) }
        // The name and email item appears only once currentUser is set; until then the list goes
        // from the top bar straight to the device count.
        state.currentUser?.let { user ->
            item {
                Text(user.name, color = textDark, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(user.email, color = subText)
            }
        }
        // Counts every device in state, whether online or not.
        item { Text("${state.devices.size} ${state.t("devices_connected")}", color = textDark) }
        item { Text(state.t("account"), color = textDark, fontWeight = FontWeight.SemiBold) }
        // Each pair is a title key and its subtitle key, and each pair gives one item with two
        // lines.
        listOf("security" to "security_sub", "notif" to "notif_sub").forEach { (title, sub) ->
            item {
                Text(state.t(title), color = textDark)
                Text(state.t(sub), color = subText, fontSize = 12.sp)
            }
        }
        item {
            SectionTitle(state.t("language"))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Setting state.hindi switches the language. The active choice is drawn bold and
                // the other at the default weight (null).
                TextButton({ state.hindi = false }) { Text(state.t("english", "English"), fontWeight = if (state.hindi) null else FontWeight.Bold) }
                TextButton({ state.hindi = true }) { Text(state.t("hindi", "हिन्दी"), fontWeight = if (state.hindi) FontWeight.Bold else null) }
            }
            Text(state.t("lang_hint"), color = subText, fontSize = 12.sp)
        }
        // The version text comes from the build configuration, not from the server.
        item { Text("${state.t("about")}: ${state.t("app")} ${BuildConfig.VERSION_NAME}", color = subText) }
        // Logging out is left entirely to the caller through onLogout.
        item { Button(onLogout, Modifier.fillMaxWidth()) { Text(state.t("logout"), fontWeight = FontWeight.Bold) } }
    }
}

@Composable
fun WarrantyScreen(state: AppState, onBack: () -> Unit) {
    // Dates are compared as yyyy-MM-dd text, which orders the same way as the dates.
    val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    // today is rebuilt in the phone's default time zone on each recomposition, so the status
    // follows the local date.
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { TopBar(state.t("warranty"), state.t("app"), onBack) }
        items(state.devices, key = { it.id }) { device ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp)) {
                    Text(device.name, color = textDark, fontWeight = FontWeight.SemiBold)
                    // A device without an end date gets "No warranty" and no status line.
                    val end = device.warrantyEnd
                    if (end == null) {
                        Text("No warranty", color = subText, fontSize = 13.sp)
                    } else {
                        // take(10) keeps the first ten characters, the yyyy-MM-dd part of an ISO
                        // timestamp; a missing start date shows as "?".
                        Text("${device.warrantyStart?.take(10) ?: "?"} – ${end.take(10)}", color = subText, fontSize = 13.sp)
                        // The comparison is >=, so a warranty whose end day is today still shows
                        // Active and turns Expired the next day.
                        val active = end.take(10) >= today
                        Text(if (active) "Active" else "Expired", color = if (active) green else red, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}
