/*
 * Stores the login token and a Hindi-language flag in preferences chosen once in init: an
 * encrypted file under an AES-256 master key or, if building it throws, a plain private file under
 * another name. The token can only be written through save, and clear wipes every key but keeps
 * the language flag.
 */
package com.quavato.network

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class SessionManager(context: Context) {
    private val prefs: SharedPreferences

    init {
        prefs = try {
            val key = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()

            EncryptedSharedPreferences.create(
                context,
                "anurit_session_secure",
                key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            context.getSharedPreferences("anurit_session", Context.MODE_PRIVATE)
        }
    }

    var token: String?
        get() = prefs.getString("token", null)
        private set(value) { prefs.edit().putString("token", value).apply() }

    fun save(value: String) { token = value }

    var hindi: Boolean
        get() = prefs.getBoolean("hindi", false)
        set(value) { prefs.edit().putBoolean("hindi", value).apply() }

    fun clear() {
        // Read before the wipe and written back after it, so the language choice outlives clear;
        // both edits use apply and are queued in call order.
        val lang = hindi
        prefs.edit().clear().apply()
        hindi = lang
    }
}
