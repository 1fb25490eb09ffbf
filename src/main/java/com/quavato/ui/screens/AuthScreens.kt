/*
 * Compose screens for signing in, signing up, entering a one-time code and requesting a password
 * reset. Each screen keeps its typed text in local remembered state and reads the shared AppState
 * for the busy flag, the error and message text, the language choice and the pending email. Login
 * and signup pass their input out through callbacks. The code and forgot-password screens call
 * AppState methods directly. While state.busy is true, the inputs and action buttons are disabled.
 */
package com.quavato.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quavato.core.AppLang
import com.quavato.core.AppState

/**
 * Email and password live only in this composable. onLogin gets them exactly as typed, so an email
 * with surrounding spaces is passed with those spaces.
 */
@Composable fun LoginScreen(state: AppState, onLogin: (String, String) -> Unit, onSignup: () -> Unit, onForgot: () -> Unit) {
    var email by remember { mutableStateOf("") }; var password by remember { mutableStateOf("") }
    // Looks up each label in AppLang using state.hindi at the moment of the call, so the labels
    // follow the current language choice.
    fun tx(key: String) = AppLang.t(state.hindi, key)
    // The email is trimmed only for this check. An email of "  " counts as blank, which keeps the
    // button disabled, while a password of spaces counts as filled.
    val ready = email.trim().isNotBlank() && password.isNotBlank() && !state.busy
    Box(Modifier.fillMaxSize().background(bg).padding(24.dp), contentAlignment = Alignment.Center) { Column(Modifier.fillMaxWidth(), Arrangement.Top, Alignment.CenterHorizontally) {
        Text("ANURIT", color = textDark, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold)
        Text("SMART", color = blue, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(30.dp))
        OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text(tx("email")) }, leadingIcon = { Text("@") }, singleLine = true, shape = RoundedCornerShape(14.dp), enabled = !state.busy)
        Spacer(Modifier.height(13.dp))
        OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text(tx("password")) }, leadingIcon = { Text("🔒") }, visualTransformation = PasswordVisualTransformation(), singleLine = true, shape = RoundedCornerShape(14.dp), enabled = !state.busy)
        // The error row, spacer included, is added only when state.error is non-null.
        state.error?.let { Spacer(Modifier.height(10.dp)); Text(it, color = red, fontSize = 13.sp, modifier = Modifier.fillMaxWidth()) }
        Spacer(Modifier.height(20.dp))
        Button(onClick = { onLogin(email, password) }, enabled = ready, modifier = Modifier.fillMaxWidth().height(54.dp), shape = RoundedCornerShape(14.dp)) {
            // ready already requires !state.busy, so the spinner and "PLEASE WAIT" appear inside a
            // button that is disabled.
            if (state.busy) { CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp); Spacer(Modifier.width(8.dp)); Text("PLEASE WAIT") } else Text(tx("login"), fontWeight = FontWeight.Bold)
        }
        TextButton(onClick = onSignup, enabled = !state.busy) { Text(tx("signup")) }
        TextButton(onClick = onForgot, enabled = !state.busy) { Text(tx("forgot")) }
        Spacer(Modifier.height(16.dp))
        // The language buttons write state.hindi directly and have no enabled flag, so the
        // language can change even while a request is running.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { TextButton({ state.hindi = false }) { Text("English") }; TextButton({ state.hindi = true }) { Text("हिंदी") } }
    } }
}

/**
 * onCreated receives name, email and password untrimmed. This screen checks only that the name and
 * email are non-blank and the password length.
 */
@Composable fun SignupScreen(state: AppState, onBack: () -> Unit, onCreated: (String, String, String) -> Unit) {
    var name by remember { mutableStateOf("") }; var email by remember { mutableStateOf("") }; var password by remember { mutableStateOf("") }
    fun tx(key: String) = AppLang.t(state.hindi, key)
    // Counts characters as typed, including spaces: "abc12345" (8) passes and "abc1234" (7) does
    // not.
    val passwordOk = password.length >= 8
    val ready = name.trim().isNotBlank() && email.trim().isNotBlank() && passwordOk && !state.busy
    Column(Modifier.fillMaxSize().background(bg).padding(20.dp), Arrangement.Top, Alignment.Start) {
        TopBar(tx("signup"), tx("app"), onBack)
        Spacer(Modifier.height(15.dp))
        // This label uses inline strings chosen by state.hindi instead of an AppLang key.
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text(if (state.hindi) "पूरा नाम" else "Full name") }, singleLine = true, shape = RoundedCornerShape(14.dp), enabled = !state.busy)
        Spacer(Modifier.height(13.dp))
        OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text(tx("email")) }, singleLine = true, shape = RoundedCornerShape(14.dp), enabled = !state.busy)
        Spacer(Modifier.height(13.dp))
        OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text(if (state.hindi) "पासवर्ड (8+ अक्षर)" else "Password (8+ characters)") }, visualTransformation = PasswordVisualTransformation(), singleLine = true, shape = RoundedCornerShape(14.dp), enabled = !state.busy)
        state.error?.let { Spacer(Modifier.height(10.dp)); Text(it, color = red, fontSize = 13.sp) }
        Spacer(Modifier.height(20.dp))
        Button(onClick = { onCreated(name, email, password) }, enabled = ready, modifier = Modifier.fillMaxWidth().height(54.dp), shape = RoundedCornerShape(14.dp)) {
            if (state.busy) { CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp); Spacer(Modifier.width(8.dp)); Text("CREATING ACCOUNT") } else Text(tx("signup"), fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Unlike login and signup, this screen calls AppState for verify, reset and resend, so the outcome
 * comes back through state.error and state.message.
 */
@Composable fun OtpScreen(state: AppState, onBack: () -> Unit) {
    var code by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    fun tx(key: String) = AppLang.t(state.hindi, key)
    Column(Modifier.fillMaxSize().background(bg).padding(20.dp), Arrangement.Top, Alignment.Start) {
        TopBar(tx("otp"), state.pendingEmail, onBack)
        Spacer(Modifier.height(16.dp))
        // Only digits are kept, at most six of them
        OutlinedTextField(code, { code = it.filter(Char::isDigit).take(6) }, Modifier.fillMaxWidth(), label = { Text(tx("otp_6")) }, singleLine = true, shape = RoundedCornerShape(14.dp), enabled = !state.busy)
        // The new-password field appears only when otpPurpose is "reset". For any other purpose,
        // newPassword is never sent.
        if (state.otpPurpose == "reset") {
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(newPassword, { newPassword = it }, Modifier.fillMaxWidth(), label = { Text(if (state.hindi) "नया पासवर्ड" else "New password") }, visualTransformation = PasswordVisualTransformation(), singleLine = true, shape = RoundedCornerShape(14.dp), enabled = !state.busy)
        }
        state.error?.let { Spacer(Modifier.height(10.dp)); Text(it, color = red, fontSize = 13.sp) }
        // The error and the message are checked separately, so both can show at once.
        state.message?.let { Spacer(Modifier.height(10.dp)); Text(it, color = green, fontSize = 13.sp) }
        Spacer(Modifier.height(16.dp))
        // Enabled only for exactly six digits while idle, plus an 8+ character new password in
        // reset mode. Code "12345" stays disabled. Code "123456" with new password "short" is
        // disabled for a reset but enabled for any other purpose.
        Button({ if (state.otpPurpose == "reset") state.resetPassword(code, newPassword) else state.verifyOtp(code) }, enabled = code.length == 6 && !state.busy && (state.otpPurpose != "reset" || newPassword.length >= 8), modifier = Modifier.fillMaxWidth().height(52.dp), shape = RoundedCornerShape(14.dp)) { Text(if (state.otpPurpose == "reset") (if (state.hindi) "नया पासवर्ड सेट करें" else "SET NEW PASSWORD") else tx("verify")) }
        // Resending ignores the code typed so far and leaves it in the field.
        TextButton(onClick = { state.resendOtp() }, enabled = !state.busy) { Text(tx("resend_otp")) }
    }
}

@Composable fun ForgotScreen(state: AppState, onBack: () -> Unit) {
    // remember without a key takes state.pendingEmail only on first composition, so later changes
    // to pendingEmail do not overwrite what the user types.
    var email by remember { mutableStateOf(state.pendingEmail) }
    fun tx(key: String) = AppLang.t(state.hindi, key)
    Column(Modifier.fillMaxSize().background(bg).padding(20.dp), Arrangement.Top, Alignment.Start) {
        TopBar(tx("forgot"), tx("forgot_sub"), onBack)
        Spacer(Modifier.height(16.dp))
        OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text(tx("email")) }, singleLine = true, shape = RoundedCornerShape(14.dp), enabled = !state.busy)
        state.error?.let { Spacer(Modifier.height(10.dp)); Text(it, color = red, fontSize = 13.sp) }
        Spacer(Modifier.height(16.dp))
        // The only email check is for an "@": "a@" enables the button. The text is passed to
        // state.forgot untrimmed.
        Button({ state.forgot(email) }, enabled = email.contains("@") && !state.busy, modifier = Modifier.fillMaxWidth().height(52.dp), shape = RoundedCornerShape(14.dp)) { Text(tx("send_otp")) }
    }
}
