package com.quavato.core

import com.quavato.network.ApiService
import com.quavato.network.EmailOnlyRequest
import com.quavato.network.LoginRequest
import com.quavato.network.OtpRequest
import com.quavato.network.SessionManager
import com.quavato.network.SignupRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each action starts its own coroutine in scope, sets busy, and clears the old message first.
 */
class AppState(
    private val session: SessionManager,
    private val api: ApiService,
    private val scope: CoroutineScope
) {
    fun login(email: String, password: String) {
        scope.launch {
            busy = true
            clearMessage()
            try {
                // A failed require throws IllegalArgumentException, which the outer catch shows as
                // the message.
                require(email.trim().isNotBlank()) { "Email is required" }
                require("@" in email && "." in email) { "Enter a valid email, e.g. user@mail.example" }
                require(password.isNotBlank()) { "Password is required" }

                // Only a login error whose message mentions OTP goes to the OTP screen; any other
                // failure is rethrown to the outer catch and shown through msg.
                val response = try {
                    ok(api.login(LoginRequest(email.trim(), password)))
                } catch (error: Exception) {
                    // An unverified account is reported as an OTP error: continue on the OTP screen
                    if ((error.message ?: "").contains("OTP", ignoreCase = true)) {
                        pendingEmail = email.trim()
                        otpPurpose = "signup"
                        busy = false
                        screen = AppScreen.OTP
                        message = otpLine()
                        return@launch
                    } else {
                        throw error
                    }
                }
                session.save(response.token ?: throw Exception("Token missing from server"))
                currentUser = response.user
                screen = AppScreen.HOME
                // busy is cleared before devices load, so a failed device load leaves the user
                // signed in and goes to error instead of msg.
                busy = false
                try {
                    loadDevicesInternal()
                } catch (loadError: Exception) {
                    error = loadError.message ?: "Unable to load devices"
                }
            } catch (error: Exception) {
                msg(error)
            }
        }
    }

    fun signup(name: String, email: String, password: String) {
        scope.launch {
            busy = true
            clearMessage()
            try {
                require(name.trim().isNotBlank()) { "Full name is required" }
                require(email.trim().isNotBlank()) { "Email is required" }
                require("@" in email && "." in email) { "Enter a valid email, e.g. user@mail.example" }
                require(password.length >= 8) { "Password must contain at least 8 characters" }
                val response = ok(api.signup(SignupRequest(name.trim(), email.trim(), password)))
                // A signup with no usable token is sent to OTP verification even if needs_otp is
                // false.
                if (response.needs_otp || response.token.isNullOrBlank()) {
                    pendingEmail = email.trim()
                    otpPurpose = "signup"
                    busy = false
                    message = otpLine()
                    screen = AppScreen.OTP
                    return@launch
                }
                session.save(response.token ?: throw Exception("Token missing from server"))
                currentUser = response.user
                screen = AppScreen.HOME
                busy = false
                try {
                    loadDevicesInternal()
                } catch (loadError: Exception) {
                    error = loadError.message ?: "Unable to load devices"
                }
            } catch (error: Exception) {
                msg(error)
            }
        }
    }

    fun verifyOtp(code: String) {
        scope.launch {
            busy = true
            clearMessage()
            try {
                // Only the trimmed length is checked, so exactly 6 characters pass.
                require(code.trim().length == 6) { "6 digit OTP" }
                // pendingEmail must already be set by the OTP branch in login or signup; this call
                // does not re-check it.
                val response = ok(api.verifyOtp(OtpRequest(pendingEmail, code.trim())))
                session.save(response.token ?: throw Exception("Token missing"))
                currentUser = response.user
                screen = AppScreen.HOME
                busy = false
                try {
                    loadDevicesInternal()
                } catch (loadError: Exception) {
                    error = loadError.message
                }
            } catch (error: Exception) {
                msg(error)
            }
        }
    }

    fun resendOtp() {
        scope.launch {
            busy = true
            clearMessage()
            try {
                ok(api.resendOtp(EmailOnlyRequest(pendingEmail)))
                busy = false
                message = otpLine("resend")
            } catch (error: Exception) {
                msg(error)
            }
        }
    }
}
