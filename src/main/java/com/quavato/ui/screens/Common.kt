/*
 * These are shared screen pieces: a palette of colours and small composables that the screens
 * build on. They cover the top bar, the bottom navigation, section headings, cards for a device,
 * an order and a command, and one-line error and success text. They take plain values and
 * callbacks and keep no state, so what they show changes only when the caller passes new values.
 * Translated text goes through AppLang.t with a hindi flag. Order and command fields are shown as
 * the server sent them.
 */
package com.quavato.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quavato.core.AppLang
import com.quavato.data.Device
import com.quavato.network.CommandDto
import com.quavato.network.OrderDto

// Screen colours, in the spirit of AnuritTheme: the theme's background, blue and dark text.
val bg = Color(0xFFF6F8FC)
/**
 * Used for water levels, timer text and Wi-Fi messages.
 */
val blue = Color(0xFF1769FF)
/**
 * Used for titles and main text.
 */
val textDark = Color(0xFF101828)
/**
 * Used for secondary lines such as dates, hints and offline status.
 */
val subText = Color(0xFF667085)
/**
 * Used for errors, Expired and the remove action.
 */
val red = Color(0xFFD92D20)
/**
 * Used for online status, success text, Active and acknowledgements.
 */
val green = Color(0xFF039855)

/**
 * Title and subtitle, a back button when [onBack] is given and [trailing] content at the end.
 */
@Composable
fun TopBar(title: String, subtitle: String, onBack: (() -> Unit)? = null, trailing: (@Composable () -> Unit)? = null) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The back button exists only when onBack is non-null, so the title moves to the left edge
        // without it.
        onBack?.let { IconButton(onClick = it, content = ComposableSingletonsCommon.backIcon) }
        // weight(1f) lets the text column take the width that is left, which pushes trailing to
        // the end of the row.
        Column(Modifier.weight(1f)) {
            Text(title, color = textDark, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = subText, fontSize = 12.sp)
        }
        trailing?.invoke()
    }
}

/**
 * The tabs carry AppLang's English names; [selected] is the name of the tab being shown.
 */
@Composable
fun BottomNav(selected: String, onHome: () -> Unit, onStore: () -> Unit, onWarranty: () -> Unit, onSupport: () -> Unit, onProfile: () -> Unit) {
    NavigationBar {
        // Each triple holds a label key, its icon and its tap callback, in the order the tabs are
        // shown.
        listOf(
            Triple("home", Icons.Default.Home, onHome),
            Triple("store", Icons.Default.ShoppingCart, onStore),
            Triple("warranty", Icons.Default.VerifiedUser, onWarranty),
            Triple("support", Icons.Default.SupportAgent, onSupport),
            Triple("profile", Icons.Default.Person, onProfile),
        ).forEach { (key, icon, onClick) ->
            val name = AppLang.t(false, key)
            // A tab is marked by comparing AppLang's English text for its key with selected, so
            // the caller has to pass that English text and not the key or a Hindi label; otherwise
            // no tab is marked. Labels are always the English text, whatever the language setting.
            NavigationBarItem(selected = name == selected, onClick = onClick, icon = { Icon(icon, null) }, label = { Text(name) })
        }
    }
}

/**
 * A section heading, with an [action] button at the end when both it and [onAction] are given.
 */
@Composable
fun SectionTitle(title: String, action: String? = null, onAction: (() -> Unit)? = null) {
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
        Text(title, color = textDark, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // The button shows only when both the label and the callback are given; either one alone
        // draws nothing.
        if (action != null && onAction != null) TextButton(onAction) { Text(action) }
    }
}

@Composable
fun DeviceCard(device: Device, hindi: Boolean, onClick: () -> Unit) {
    // The whole card is the tap target and calls onClick.
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(Color.White)) {
        Column(Modifier.padding(16.dp)) {
            Text(device.name, color = textDark, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // Joins two translated words, online or offline and on or off. The colour depends only
            // on online, not on power.
            Text(
                AppLang.t(hindi, if (device.online) "online" else "offline") + "  •  " + AppLang.t(hindi, if (device.power) "on" else "off"),
                color = if (device.online) green else subText, fontSize = 13.sp
            )
            // Hidden when the level is null; toInt drops any fraction, so 67.9 shows as 67%.
            device.waterLevel?.let { Text("💧 ${it.toInt()}%", color = blue, fontSize = 13.sp) }
        }
    }
}

@Composable
fun OrderItem(order: OrderDto) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            Text("Order #${order.id}  •  ${order.status}", color = textDark, fontWeight = FontWeight.Bold)
            // Dividing by 100 turns paise into rupees, so 25000 paise shows as ₹250.
            Text("₹${order.total_paise / 100}  •  ${order.payment_status}", fontSize = 14.sp)
            Text(order.created_at, color = subText, fontSize = 12.sp)
        }
    }
}

@Composable
fun InlineError(text: String) = Text(text, color = red, fontSize = 13.sp)

@Composable
fun InlineSuccess(text: String) = Text(text, color = green, fontSize = 13.sp)

@Composable
fun CommandCardContent(command: CommandDto) {
    Column(Modifier.padding(12.dp)) {
        Text("${command.command}  •  ${command.status}", color = textDark, fontWeight = FontWeight.SemiBold)
        Text(command.created_at, color = subText, fontSize = 12.sp)
        // The acknowledgement line appears only when acknowledged_at is set.
        command.acknowledged_at?.let { Text("✓ $it", color = green, fontSize = 12.sp) }
    }
}
