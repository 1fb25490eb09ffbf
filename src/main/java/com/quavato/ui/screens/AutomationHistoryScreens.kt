/*
 * Lets the user build, list, pause and delete on/off schedules for a device, and shows that
 * device's event and command history. Both screens read lists plus busy, error and message from
 * the shared AppState and call its load, add, update and delete methods, and they redraw when
 * AppState's fields change. AutomationScreen keeps the draft ON and OFF times and the day set in
 * remembered state. Flipping a picking flag to true runs a LaunchedEffect that opens a platform
 * TimePickerDialog. Days are numbered 1 (Mon) to 7 (Sun), saved as a sorted comma string and
 * turned back into names through dayNames.
 */
package com.quavato.ui.screens

import android.app.TimePickerDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quavato.core.AppState
import com.quavato.data.Device
import com.quavato.network.EventDto
import com.quavato.network.ScheduleDto

@Composable
fun AutomationScreen(state: AppState, device: Device, onBack: () -> Unit) {
    // Draft times are zero-padded 24-hour "HH:mm" strings held only by remember, so they return to
    // these defaults when the screen leaves composition.
    var onTime by remember { mutableStateOf("08:00") }
    var offTime by remember { mutableStateOf("08:10") }
    // Day numbers follow the chip order Mon..Sun and match dayNames index plus one; all seven
    // start selected.
    var days by remember { mutableStateOf(setOf(1, 2, 3, 4, 5, 6, 7)) }
    // Each flag is the key of its LaunchedEffect, and both the time callback and the cancel
    // listener set it back to false. Without that reset a second tap would leave the key
    // unchanged, and no dialog would open.
    var pickingOn by remember { mutableStateOf(false) }
    var pickingOff by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Keyed on the device id, so schedules reload when another device is shown but not on every
    // recomposition.
    LaunchedEffect(device.id) { state.loadSchedules(device.id) }
    LaunchedEffect(pickingOn) {
        if (pickingOn) {
            // The dialog opens at the current draft, e.g. "21:30" opens at 21:30; a missing part
            // falls back to 8 for the hour or 0 for the minute.
            val parts = onTime.split(":").mapNotNull { it.toIntOrNull() }
            // The final true selects the 24-hour view, and the result is zero-padded, e.g. h=7,
            // m=5 gives "07:05".
            TimePickerDialog(
                context,
                { _, h, m -> onTime = "%02d:%02d".format(h, m); pickingOn = false },
                parts.getOrElse(0) { 8 }, parts.getOrElse(1) { 0 }, true
            ).apply { setOnCancelListener { pickingOn = false } }.show()
        }
    }
    LaunchedEffect(pickingOff) {
        if (pickingOff) {
            // Same as the ON picker, but a missing minute falls back to 10.
            val parts = offTime.split(":").mapNotNull { it.toIntOrNull() }
            TimePickerDialog(
                context,
                { _, h, m -> offTime = "%02d:%02d".format(h, m); pickingOff = false },
                parts.getOrElse(0) { 8 }, parts.getOrElse(1) { 10 }, true
            ).apply { setOnCancelListener { pickingOff = false } }.show()
        }
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        contentPadding = PaddingValues(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item { TopBar("Schedules", device.name, onBack) }
        item {
            Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp)) {
                Column(
                    modifier = Modifier.padding(15.dp),
                    verticalArrangement = Arrangement.spacedBy(7.dp)
                ) {
                    Text("Schedule control", fontSize = 18.sp)
                    Text("Server time zone: Asia/Kolkata", color = subText, fontSize = 11.sp)
                    Text("Schedules run in Manual mode. Auto Mode has priority and pauses schedules.", color = subText, fontSize = 11.sp)
                    // Both time buttons are disabled while state.busy, so the draft can't change
                    // during a save.
                    OutlinedButton(onClick = { pickingOn = true }, modifier = Modifier.fillMaxWidth(), enabled = !state.busy) {
                        Text("ON  •  $onTime")
                    }
                    OutlinedButton(onClick = { pickingOff = true }, modifier = Modifier.fillMaxWidth(), enabled = !state.busy) {
                        Text("OFF •  $offTime")
                    }
                    Text("Days", fontSize = 13.sp)
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
                        // The letters T and S repeat, so each chip is told apart by its day
                        // number, not its label.
                        listOf("M" to 1, "T" to 2, "W" to 3, "T" to 4, "F" to 5, "S" to 6, "S" to 7).forEach { (label, day) ->
                            FilterChip(
                                selected = day in days,
                                onClick = {
                                    days = if (day in days) days - day else days + day
                                },
                                label = { Text(label, fontSize = 11.sp) }
                            )
                        }
                    }
                    // Compares minutes since midnight, e.g. ON 22:00 (1320) and OFF 06:00 (360)
                    // shows the note; equal times don't.
                    if (parseTimeMinutes(offTime) < parseTimeMinutes(onTime)) {
                        Text("Overnight schedule: OFF runs on the following day.", color = blue, fontSize = 11.sp)
                    }
                    // Days go out sorted and comma-joined, e.g. {5,1,3} becomes "1,3,5"; saving is
                    // blocked while busy or when no day is chosen.
                    Button(
                        onClick = {
                            state.addSchedule(
                                device.id,
                                onTime,
                                offTime,
                                days.sorted().joinToString(",")
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !state.busy && days.isNotEmpty()
                    ) {
                        Text(if (state.busy) "SAVING…" else "SAVE SCHEDULE")
                    }
                }
            }
        }
        // Error and message each add a list item only when non-null, between the form and the
        // saved list.
        state.error?.let { item { InlineError(it) } }
        state.message?.let { item { InlineSuccess(it) } }
        item { AutomationScheduleHint() }
        // The heading always shows; the empty text appears only when there are no schedules,
        // otherwise one card per schedule follows.
        if (state.schedules.isEmpty()) item { AutomationScheduleEmpty() }
        items(state.schedules) { schedule ->
            scheduleItem(schedule, state, device)
        }
    }
}

@Composable
fun HistoryScreen(state: AppState, device: Device, onBack: () -> Unit) {
    // Both loads run in order in one coroutine and restart only when the device id changes.
    LaunchedEffect(device.id) {
        state.loadEvents(device.id)
        state.loadCommands(device.id)
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        contentPadding = PaddingValues(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item { TopBar("History", device.name, onBack) }
        // Only the error is shown here; state.message is not displayed on this screen.
        state.error?.let { item { InlineError(it) } }
        item { AutomationHistoryHint() }
        if (state.events.isEmpty()) item { AutomationEventsEmpty() }
        items(state.events) { event ->
            eventItem(event)
        }
        item { AutomationCommandsHint() }
        if (state.commands.isEmpty()) item { AutomationCommandsEmpty() }
        // Commands are added by count, with state.commands passed to HistoryScreenItemKey,
        // HistoryScreenItemContentType and HistoryScreenItemContent along with lambdas reading
        // it.id and the constant "command".
        items(state.commands.size, HistoryScreenItemKey({ it.id }, state.commands), HistoryScreenItemContentType({ "command" }, state.commands)) {
            HistoryScreenItemContent(state.commands)(this, it)
        }
    }
}

/**
 * Returns minutes since midnight, e.g. "07:30" gives 7*60+30 = 450; a missing or non-numeric part
 * counts as 0.
 */
private fun parseTimeMinutes(value: String): Int {
    val parts = value.split(":").mapNotNull { it.toIntOrNull() }
    return (parts.getOrElse(0) { 0 } * 60) + parts.getOrElse(1) { 0 }
}

// The list headings and empty-list texts of the two screens.
internal val AutomationScheduleHint: @Composable LazyItemScope.() -> Unit = ComposableSingletonsAutomationHistoryScreens.savedSchedulesTitle
internal val AutomationScheduleEmpty: @Composable LazyItemScope.() -> Unit = ComposableSingletonsAutomationHistoryScreens.noSchedulesText
internal val AutomationHistoryHint: @Composable LazyItemScope.() -> Unit = ComposableSingletonsAutomationHistoryScreens.eventsTitle
internal val AutomationEventsEmpty: @Composable LazyItemScope.() -> Unit = ComposableSingletonsAutomationHistoryScreens.noEventsText
internal val AutomationCommandsHint: @Composable LazyItemScope.() -> Unit = ComposableSingletonsAutomationHistoryScreens.commandsTitle
internal val AutomationCommandsEmpty: @Composable LazyItemScope.() -> Unit = ComposableSingletonsAutomationHistoryScreens.noCommandsText

/**
 * Indexed by day number minus one, so 1 gives "Mon" and 7 gives "Sun".
 */
private val dayNames = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

/**
 * One saved schedule: its times and days, a switch that pauses or resumes it, and Delete.
 */
@Composable
internal fun scheduleItem(schedule: ScheduleDto, state: AppState, device: Device) {
    // The enabled flag is an integer, and only the value 1 counts as running.
    val enabled = schedule.enabled == 1
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) {
        Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("ON ${schedule.on_time}  •  OFF ${schedule.off_time}", fontSize = 15.sp)
                // Parses the stored days string, e.g. "1,3,5" becomes "Mon Wed Fri". Entries that
                // aren't numbers are dropped, and numbers outside 1..7 show as "?".
                Text(schedule.days.split(",").mapNotNull { it.trim().toIntOrNull() }.joinToString(" ") { dayNames.getOrElse(it - 1) { "?" } }, color = subText, fontSize = 12.sp)
                Text(if (enabled) "Running" else "Paused", color = if (enabled) green else subText, fontSize = 12.sp)
            }
            Switch(
                checked = enabled,
                onCheckedChange = { state.updateSchedule(device.id, schedule.id, schedule.on_time, schedule.off_time, schedule.days, enabled = !enabled) },
                enabled = !state.busy
            )
            // Delete passes just the device id and schedule id.
            TextButton(onClick = { state.deleteSchedule(device.id, schedule.id) }, content = ComposableSingletonsAutomationHistoryScreens.deleteLabel)
        }
    }
}

@Composable
internal fun eventItem(event: EventDto) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(event.event_type, fontSize = 15.sp)
            // The detail line appears only when event_data is non-null.
            event.event_data?.let { Text(it, color = subText, fontSize = 12.sp) }
            // The created_at text is shown exactly as received, with no formatting.
            Text(event.created_at, color = subText, fontSize = 11.sp)
        }
    }
}
