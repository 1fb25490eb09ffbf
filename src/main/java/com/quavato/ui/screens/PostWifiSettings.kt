/*
 * Posts the home network credentials as a URL-encoded form to the device and maps the outcome to a
 * message.
 */
package com.quavato.ui.screens

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

// Sends the home WiFi credentials to the device's setup page and returns a status message
internal fun postWifiSettings(homeSsid: String, homePass: String, uid: String): String {
    return try {
        val connection = URL(System.getProperty("anurit.device.url") ?: "http://192.168.4.1/save").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"; connection.doOutput = true; connection.connectTimeout = 5000; connection.readTimeout = 8000
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        // Encoding keeps an & or = inside the password from splitting the form fields.
        val body = "ssid=" + URLEncoder.encode(homeSsid, "UTF-8") + "&pass=" + URLEncoder.encode(homePass, "UTF-8")
        connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        // Any 2xx is success; other codes give the second message, while connection failures or
        // timeouts fall to the catch.
        if (connection.responseCode in 200..299) "WiFi device ko mil gaya. Phone 4G/ghar WiFi pe wapas jao, phir ADD."
        else "Device page nahi mila. Phone WiFi: $uid"
    } catch (_: Exception) {
        "192.168.4.1 nahi mila. Settings me ANURIT-XXXX se jodo."
    }
}
