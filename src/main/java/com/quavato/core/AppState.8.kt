package com.quavato.core

import com.quavato.network.ApiService
import com.quavato.network.ScheduleRequest
import com.quavato.network.ScheduleResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AppState(private val api: ApiService, private val scope: CoroutineScope) {

    fun loadStore() {
        scope.launch {
            try {
                setProducts(ok(api.products()).products)
            } catch (e: Exception) {
                // A null exception message falls back to fixed text, so the error is never blank.
                setError(e.message ?: "Unable to load store")
            }
        }
    }

    fun loadOrders() {
        scope.launch {
            try {
                setOrders(ok(api.orders()).orders)
            } catch (e: Exception) {
                setError(e.message ?: "Unable to load orders")
            }
        }
    }

    fun loadSchedules(id: Int) {
        scope.launch {
            try {
                setSchedules(ok(api.schedules(id)).schedules)
            } catch (e: Exception) {
                setError(e.message ?: "Unable to load schedules")
            }
        }
    }

    fun addSchedule(id: Int, on: String, off: String, days: String) {
        scope.launch {
            setBusy(true); clearMessage()
            try {
                // Times are HH:mm in 24-hour form, days a comma-separated list of 1..7
                require(on.matches(Regex("^([01]\\d|2[0-3]):[0-5]\\d$")) && off.matches(Regex("^([01]\\d|2[0-3]):[0-5]\\d$"))) { "Use 24-hour time, e.g. 09:05" }
                require(on != off) { "ON and OFF time cannot be the same" }
                // An empty string or a trailing comma fails, so "1,3," is rejected, but repeated
                // days such as "1,1" still pass.
                require(days.matches(Regex("^[1-7](,[1-7])*$"))) { "Select at least one valid day" }
                val response: ScheduleResponse = ok(api.addSchedule(id, ScheduleRequest(on, off, days, true)))
                // A reply that gets through ok() can still report success false; throwing here
                // sends it to msg(e) like a validation failure.
                if (!response.success) throw Exception(response.error ?: "Schedule failed")
                setBusy(false)
                // loadSchedules starts its own coroutine, so the list is refreshed only after a
                // successful save.
                setMessage("Schedule saved"); loadSchedules(id)
            } catch (e: Exception) {
                msg(e)
            }
        }
    }

    fun updateSchedule(id: Int, scheduleId: Int, on: String, off: String, days: String, enabled: Boolean) {
        scope.launch {
            setBusy(true); clearMessage()
            try {
                // These are the same rules as in addSchedule, but all three time checks share one
                // message.
                require(on.matches(Regex("^([01]\\d|2[0-3]):[0-5]\\d$")) && off.matches(Regex("^([01]\\d|2[0-3]):[0-5]\\d$")) && on != off) { "Invalid schedule time" }
                require(days.matches(Regex("^[1-7](,[1-7])*$"))) { "Select at least one day" }
                ok(api.updateSchedule(id, scheduleId, ScheduleRequest(on, off, days, enabled)))
                setBusy(false)
                setMessage(if (enabled) "Schedule enabled" else "Schedule paused"); loadSchedules(id)
            } catch (e: Exception) {
                msg(e)
            }
        }
    }

    fun deleteSchedule(id: Int, sid: Int) {
        scope.launch {
            try {
                ok(api.deleteSchedule(id, sid))
                setMessage("Schedule deleted"); loadSchedules(id)
            } catch (e: Exception) {
                setError(e.message ?: "Unable to delete schedule")
            }
        }
    }

    fun loadEvents(id: Int) {
        scope.launch {
            try {
                setEvents(ok(api.events(id)).events)
            } catch (e: Exception) {
                setError(e.message ?: "Unable to load history")
            }
        }
    }
}
