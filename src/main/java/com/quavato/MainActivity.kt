/*
 * Entry activity. On each creation it builds one AppState from the application context and shows
 * AnuritApp, wrapped in AnuritTheme, bound to that state.
 */
package com.quavato

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.quavato.core.AppState
import com.quavato.ui.AnuritApp
import com.quavato.ui.theme.AnuritTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appState = AppState(applicationContext)
        setContent {
            AnuritTheme { AnuritApp(appState) }
        }
    }
}
