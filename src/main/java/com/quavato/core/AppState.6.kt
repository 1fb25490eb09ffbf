package com.quavato.core

import com.quavato.network.ActiveTimerDto
import com.quavato.network.ApiService
import com.quavato.network.CommandRequest
import com.quavato.network.RenameRequest
import com.quavato.network.SettingsUpdateRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each action runs in scope, sets busy, clears the previous message and routes any exception to
 * msg.
 */
class AppState(private val api: ApiService, private val scope: CoroutineScope) {

    fun timer(id: Int, minutes: Int) {
        scope.launch {
            setBusy(true)
            clearMessage()
            try {
                // The bound is 1..1440 inclusive (24 × 60, one day). Failing it throws inside the
                // try, so the error is reported through msg like any server failure.
                if (minutes !in 1..24 * 60) throw IllegalArgumentException("Timer must be between 1 and 1440 minutes")

                val command = ok(api.command(id, CommandRequest("timer_on", minutes)))

                if (!command.success) {
                    throw Exception(command.error ?: "Timer failed")
                }

                // Placeholder timer (id -1) until the pump confirms and the server timer is fetched.
                setActiveTimer(
                    command.timer_expires_at?.let {
                        ActiveTimerDto(
                            -1,
                            id,
                            command.command_id,
                            it,
                            1,
                            "",
                        )
                    }
                )

                setMessage("Timer started for $minutes min")

                val confirmed = pollDevice(id, true)

                if (confirmed) {
                    // The local placeholder is swapped for the server's timer only once the pump
                    // confirms. If the pump does not confirm, the placeholder stays shown
                    // alongside the error.
                    setActiveTimer(ok(api.timer(id)).timer)
                }

                setBusy(false)

                if (!confirmed) {
                    setError("Pump did not confirm timer start")
                }
            } catch (e: Exception) {
                msg(e)
            }
        }
    }

    fun cancelTimer(id: Int) {
        scope.launch {
            setBusy(true)
            clearMessage()
            try {
                val command = ok(api.command(id, CommandRequest("timer_off")))

                if (!command.success) {
                    throw Exception(command.error ?: "Unable to cancel timer")
                }

                // The timer is cleared as soon as the server accepts the command, before the pump
                // confirms. It is not restored if confirmation fails.
                setActiveTimer(null)

                setMessage("Timer cancelled")

                val confirmed = pollDevice(id, false)

                setBusy(false)

                if (!confirmed) {
                    setError("Pump did not confirm timer cancellation")
                }
            } catch (e: Exception) {
                msg(e)
            }
        }
    }

    fun saveSettings(
        id: Int,
        auto: Boolean,
        low: Double,
        stop: Double,
        max: Int,
    ) {
        scope.launch {
            setBusy(true)
            clearMessage()
            try {

                // Both levels must lie in 0–100 inclusive, and start must be strictly below stop.
                // For example, 20/80 passes, while 50/50 and 80/20 are rejected.
                if (low !in 0.0..100.0 || stop !in 0.0..100.0 || low >= stop) {
                    throw IllegalArgumentException("Start level must be below stop level (0–100%)")
                }

                if (max !in 1..24 * 60) {
                    throw IllegalArgumentException("Maximum runtime must be between 1 and 1440 minutes")
                }

                val response = ok(
                    api.updateSettings(
                        id,
                        SettingsUpdateRequest(
                            auto,
                            low,
                            stop,
                            max
                        )
                    )
                )

                setSettings(response.settings)

                // A server-supplied message takes precedence over the local on/off text.
                setMessage(
                    response.message
                        ?: if (auto) {
                            "Auto mode enabled"
                        } else {
                            "Auto mode disabled"
                        }
                )

                // Only wait for the device when the server queued a command for it.
                response.command_id?.let {

                    // The poll waits for the device's auto mode to match the requested value, not
                    // simply for any change.
                    val confirmed = pollAutoMode(id, auto)

                    if (!confirmed) {
                        setError(
                            if (auto) {
                                "Device did not confirm Auto Mode"
                            } else {
                                "Device did not confirm Auto Mode OFF"
                            }
                        )
                    } else {
                        setMessage(
                            if (auto) {
                                "Auto mode is ON"
                            } else {
                                "Auto mode is OFF"
                            }
                        )
                    }
                }

                setBusy(false)
            } catch (e: Exception) {
                msg(e)
            }
        }
    }

    fun renameDevice(id: Int, name: String) {
        scope.launch {
            setBusy(true)
            clearMessage()
            try {
                if (name.trim().isBlank()) throw IllegalArgumentException("Name required")
                // The name is sent trimmed, so "  Pump " is saved as "Pump".
                val dto = ok(api.renameDevice(id, RenameRequest(name.trim()))).device
                val updated = dto?.toDevice() ?: throw Exception("Rename failed")
                replaceDevice(updated)
                setSelectedDevice(updated)
                setBusy(false)
                setMessage("Name saved")
                // The tick is bumped last, after the device list and selection already hold the
                // renamed device.
                setRenameTick(getRenameTick() + 1)
            } catch (e: Exception) {
                msg(e)
            }
        }
    }

}
