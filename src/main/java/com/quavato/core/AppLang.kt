/*
 * Supplies the app's English and Hindi texts. The t function looks a key up in English or Hindi,
 * and banner rewrites known server and status sentences for the chosen language. Both are pure
 * functions of their arguments plus the fixed hi table, so they hold no state and need no
 * particular call order.
 */
package com.quavato.core

object AppLang {
    /**
     * Returns the text for key in the chosen language. When no entry exists, it falls back to en,
     * which defaults to the key itself; for example, t(false, "xyz") returns "xyz".
     */
    fun t(hindi: Boolean, key: String, en: String = key): String {
        // The English path reads only this when table, so a key listed only in hi yields en here.
        if (!hindi) return when (key) {
            "app" -> "ANURIT SMART"
            "login" -> "Login"
            "signup" -> "Create account"
            "email" -> "Email"
            "password" -> "Password"
            "forgot" -> "Forgot password"
            "send_otp" -> "SEND OTP"
            "otp" -> "Email OTP"
            "otp_6" -> "6 digit OTP"
            "verify" -> "Verify OTP"
            "resend_otp" -> "Resend OTP"
            "otp_sent" -> "OTP has been sent to your email"
            "forgot_sub" -> "OTP will be sent to email"
            "home" -> "Home"
            "devices" -> "My Devices"
            "add_device" -> "Add device"
            "scan" -> "Scan"
            "add" -> "Add"
            "profile" -> "Profile"
            "support" -> "Support"
            "store" -> "Store"
            "warranty" -> "Warranty"
            "logout" -> "LOG OUT"
            "online" -> "Online"
            "offline" -> "Offline"
            "on" -> "ON"
            "off" -> "OFF"
            "turn_on" -> "TURN ON"
            "turn_off" -> "TURN OFF"
            "pump_on" -> "PUMP RUNNING"
            "pump_off" -> "PUMP STOPPED"
            "running" -> "Running"
            "rename" -> "RENAME"
            "save" -> "SAVE"
            "cancel" -> "CANCEL"
            "custom_name" -> "Custom name"
            "name_saved" -> "Name saved"
            "schedule" -> "SCHEDULE"
            "history" -> "HISTORY"
            "remove" -> "REMOVE DEVICE"
            "language" -> "Language"
            "lang_hint" -> "The whole app will use this language"
            "account" -> "Account & security"
            "my_devices" -> "My Devices"
            "devices_connected" -> "device(s) connected"
            "security" -> "Security"
            "security_sub" -> "Password, sessions & account protection"
            "notif" -> "Notifications"
            "notif_sub" -> "Device alerts and updates"
            "about" -> "About"
            "smart_home" -> "Your Smart Home"
            "under_control" -> "Everything is under control."
            "stat_devices" -> "Devices"
            "stat_online" -> "Online"
            "stat_running" -> "Running"
            "no_devices" -> "No devices connected"
            "find_nearby" -> "FIND NEARBY DEVICE"
            "device_password" -> "Device password"
            "wifi_name" -> "Home / hotspot WiFi name"
            "wifi_pass" -> "That WiFi password"
            else -> en
        }
        // The Hindi path falls back to en when hi lacks the key, so the caller's English default
        // is shown rather than a blank.
        return hi[key] ?: en
    }

    /**
     * Rewrites fixed English phrases inside a server or status message, leaving any other text
     * untouched.
     */
    fun banner(hindi: Boolean, raw: String?): String? {
        // A null stays null and a blank string is returned as it is, so callers can pass the
        // state's message or error directly.
        if (raw.isNullOrBlank()) return raw
        // The longer "If the email exists" sentence is replaced first; otherwise its inner "OTP
        // was sent" would be rewritten first and the longer pattern would no longer match.
        if (!hindi) {
            return raw
                .replace("If the email exists, OTP was sent", "If this email is registered, OTP has been sent")
                .replace("OTP was sent", "OTP has been sent to your email")
        }
        // The sentence the English path produces is translated first, then the raw server phrases,
        // again longest first. For example, "If the email exists, OTP was sent" becomes the
        // dedicated Hindi sentence, not the otp_sent text.
        return raw
            .replace("OTP has been sent to your email", hi["otp_sent"] ?: "OTP")
            .replace("If the email exists, OTP was sent", "अगर ईमेल रजिस्टर्ड है तो ओटीपी भेज दिया गया है")
            .replace("OTP was sent", hi["otp_sent"] ?: "OTP")
            .replace("Name saved", hi["name_saved"] ?: "Name saved")
            .replace("Device added", "डिवाइस जुड़ गया")
            .replace("Login successful", "लॉगिन हो गया")
    }

    /**
     * Hindi texts keyed like the when branches above. A key added to only one of the two places
     * shows en in the other language.
     */
    private val hi = mapOf(
        "app" to "अनुरीत स्मार्ट",
        "login" to "लॉगिन",
        "signup" to "खाता बनाएँ",
        "email" to "ईमेल",
        "password" to "पासवर्ड",
        "forgot" to "पासवर्ड भूल गए",
        "send_otp" to "ओटीपी भेजें",
        "otp" to "ईमेल ओटीपी",
        "otp_6" to "6 अंकों का ओटीपी",
        "verify" to "ओटीपी जाँचें",
        "resend_otp" to "ओटीपी फिर भेजें",
        "otp_sent" to "ओटीपी आपके ईमेल पर भेज दिया गया है",
        "forgot_sub" to "ओटीपी ईमेल पर जाएगा",
        "home" to "होम",
        "devices" to "मेरे डिवाइस",
        "add_device" to "डिवाइस जोड़ें",
        "scan" to "स्कैन",
        "add" to "जोड़ें",
        "profile" to "प्रोफ़ाइल",
        "support" to "सहायता",
        "store" to "स्टोर",
        "warranty" to "वारंटी",
        "logout" to "लॉग आउट",
        "online" to "ऑनलाइन",
        "offline" to "ऑफ़लाइन",
        "on" to "चालू",
        "off" to "बंद",
        "turn_on" to "चालू करें",
        "turn_off" to "बंद करें",
        "pump_on" to "पंप चल रहा है",
        "pump_off" to "पंप बंद है",
        "running" to "चल रहा",
        "rename" to "नाम बदलें",
        "save" to "सेव",
        "cancel" to "रद्द",
        "custom_name" to "अपना नाम",
        "name_saved" to "नाम सेव हो गया",
        "schedule" to "शेड्यूल",
        "history" to "इतिहास",
        "remove" to "डिवाइस हटाएँ",
        "language" to "भाषा",
        "english" to "English",
        "hindi" to "हिन्दी",
        "lang_hint" to "पूरी ऐप इसी भाषा में दिखेगी",
        "account" to "खाता और सुरक्षा",
        "my_devices" to "मेरे डिवाइस",
        "devices_connected" to "डिवाइस जुड़े हुए",
        "security" to "सुरक्षा",
        "security_sub" to "पासवर्ड, सेशन और खाता सुरक्षा",
        "notif" to "सूचनाएँ",
        "notif_sub" to "डिवाइस अलर्ट और अपडेट",
        "about" to "जानकारी",
        "smart_home" to "आपका स्मार्ट घर",
        "under_control" to "सब नियंत्रण में है।",
        "stat_devices" to "डिवाइस",
        "stat_online" to "ऑनलाइन",
        "stat_running" to "चल रहे",
        "no_devices" to "कोई डिवाइस नहीं",
        "find_nearby" to "पास का डिवाइस ढूँढें",
        "device_password" to "डिवाइस पासवर्ड",
        "wifi_name" to "घर / हॉटस्पॉट वाई-फाई नाम",
        "wifi_pass" to "उस वाई-फाई का पासवर्ड"
    )
}
