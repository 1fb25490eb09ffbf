/*
 * Covers login, signup with OTP and password reset through the real screens, with Backend
 * answering each auth request. After sign-in, the shared device list reply lets the home screen
 * load, and the bodies or headers the server received are checked.
 */
package com.quavato.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.espresso.Espresso.pressBack
import com.quavato.Backend
import com.quavato.device
import com.quavato.see
import com.quavato.start
import com.quavato.tap
import com.quavato.type
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthScreensTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val backend = Backend()
    /**
     * The token "t1" in this reply is expected back as a Bearer header on later requests.
     */
    private val signedIn = """{"success":true,"token":"t1","user":{"id":1,"name":"Ravi","email":"ravi@mail.example"}}"""

    init {
        // Set at construction, before any test body runs, so every sign-in lands on a home screen
        // with one device.
        backend["GET /api/devices"] = """{"success":true,"devices":[${device(1, "Tank pump")}]}"""
    }

    @Test
    fun switchLanguageAndLogIn() {
        backend["POST /api/auth/login"] = signedIn
        rule.start("ANURIT")
        rule.tap("हिंदी")
        rule.see("लॉगिन")
        rule.tap("English")
        rule.type("Email", "ravi@mail.example")
        rule.type("Password", "secret123")
        rule.tap("Login")
        rule.see("Your Smart Home")
        assertEquals("Bearer t1", backend.last("GET /api/devices").getHeader("Authorization"))
    }

    @Test
    fun createAnAccountAndVerifyTheOtp() {
        backend["POST /api/auth/signup"] = """{"success":true,"needs_otp":true,"message":"OTP was sent"}"""
        backend["POST /api/auth/verify-otp"] = signedIn
        rule.start("ANURIT")
        rule.tap("Create account")
        rule.see("Full name")
        // Going back from signup returns to login, so the second tap reopens it; the third "Create
        // account" tap then hits the signup button itself.
        pressBack()
        rule.tap("Create account")
        rule.type("Full name", "Ravi Kumar")
        rule.type("Email", "ravi@mail.example")
        rule.type("Password (8+ characters)", "secret123")
        rule.tap("Create account")
        // The app shows its own "OTP sent" text instead of the server's message, and the forgot
        // reply is handled the same way.
        rule.see("OTP sent")
        rule.type("6 digit OTP", "123456")
        rule.tap("Verify OTP")
        rule.see("Your Smart Home")
        assertEquals("""{"email":"ravi@mail.example","code":"123456"}""", backend.body("POST /api/auth/verify-otp"))
    }

    @Test
    fun resetAForgottenPassword() {
        backend["POST /api/auth/forgot"] = """{"success":true,"message":"If the email exists, OTP was sent"}"""
        backend["POST /api/auth/reset"] = """{"success":true,"message":"Password changed"}"""
        rule.start("ANURIT")
        rule.tap("Forgot password")
        rule.type("Email", "ravi@mail.example")
        rule.tap("SEND OTP")
        rule.see("OTP sent")
        rule.type("6 digit OTP", "654321")
        rule.type("New password", "newpass123")
        rule.tap("SET NEW PASSWORD")
        // A successful reset returns to Login instead of signing in.
        rule.see("Login")
        assertEquals("""{"email":"ravi@mail.example","code":"654321","password":"newpass123"}""", backend.body("POST /api/auth/reset"))
    }
}
