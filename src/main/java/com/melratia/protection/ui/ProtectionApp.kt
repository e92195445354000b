package com.melratia.protection.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melratia.protection.AppState
import com.melratia.protection.commerce.AccessSummary
import com.melratia.protection.commerce.mayShowReminder
import com.melratia.protection.data.ActivityStats
import com.melratia.protection.data.Environment
import com.melratia.protection.vpn.BlockEvent
import com.melratia.protection.vpn.ProtectionPhase

/**
 * The protection center. Stateless apart from which view and dialog are open: the caller owns the
 * state and performs every action through the callbacks. dialogs is drawn inside the theme, so the
 * caller's dialogs share its colors.
 */
@Composable
fun ProtectionApp(
    state: AppState,
    environment: Environment,
    openBrowser: (String) -> Unit,
    turnOn: () -> Unit,
    turnOff: () -> Unit,
    signIn: () -> Unit,
    cancelSignIn: () -> Unit,
    refresh: () -> Unit,
    signOut: () -> Unit,
    openBlock: (Int) -> Unit,
    dialogs: @Composable () -> Unit = {},
) {
    val context = LocalContext.current
    // Epoch seconds, as AccessSummary and the reminder rules expect.
    val now = System.currentTimeMillis() / 1000
    val access = AccessSummary.from(state.enrollment, now)
    var showAccess by remember { mutableStateOf(false) }
    var confirmSignOut by remember { mutableStateOf(false) }
    val latest by produceState<BlockEvent?>(null) { pollLatestBlocks(context) }

    // The decision is remembered per access, so writing lastShown below does not hide the reminder
    // it was written for. Only a trial (so a signed-in state) can raise it.
    val prefs = remember { context.getSharedPreferences("ui", Context.MODE_PRIVATE) }
    val reminder = remember(access) {
        val lastShown = if (prefs.contains("trialReminder")) prefs.getLong("trialReminder", 0) else null
        mayShowReminder(now, lastShown, access)
    }
    LaunchedEffect(reminder) {
        if (reminder) prefs.edit().putLong("trialReminder", now).apply()
    }

    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Color(0xFF2065D1),
            background = Color.White,
            surface = Color.White,
            onSurface = Color(0xFF212933),
        ),
    ) {
        Surface(Modifier.fillMaxSize()) {
            Column(
                Modifier.windowInsetsPadding(WindowInsets.safeDrawing).padding(24.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                if (showAccess) {
                    SubscriptionScreen(access = access, syncing = state.busy, sync = refresh, back = { showAccess = false })
                } else {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("Web protection", style = MaterialTheme.typography.headlineLarge)
                        NavIcon("Settings", Color(0xFFAAB8C3))
                    }

                    val protection = state.protectionState
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            val phase = when (protection.phase) {
                                ProtectionPhase.OFF -> "Protection is off"
                                ProtectionPhase.STARTING -> "Turning on…"
                                ProtectionPhase.ON -> "Protection is on"
                                ProtectionPhase.DEGRADED -> "Protection is on, but the resolver is not answering"
                                ProtectionPhase.STOPPING -> "Turning off…"
                            }
                            Text(phase, style = MaterialTheme.typography.titleMedium)
                            protection.hint?.let { Text(it, color = Color(0xFF77808C)) }
                        }
                        // Disabled while a start or stop is in flight, and whenever there is no usable
                        // sign-in to protect with.
                        Switch(
                            checked = protection.phase != ProtectionPhase.OFF,
                            onCheckedChange = { if (it) turnOn() else turnOff() },
                            enabled = state.enrollment != null && !state.needsSignIn &&
                                protection.phase in setOf(ProtectionPhase.OFF, ProtectionPhase.ON, ProtectionPhase.DEGRADED),
                            modifier = Modifier.testTag("protection"),
                        )
                    }

                    state.errorMessage?.let { Text(it, color = Color(0xFFA12D24)) }
                    state.statsMessage?.let { Text(it, color = Color(0xFF77808C)) }

                    if (reminder) {
                        Surface(shape = RoundedCornerShape(20.dp), color = Color(0xFFF5F7FA)) {
                            Text(
                                "Your free trial ends soon. View protection access to keep protection.",
                                Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                            )
                        }
                    }

                    if (state.enrollment == null) {
                        Button(onClick = signIn, enabled = !state.busy, modifier = Modifier.fillMaxWidth()) { Text("Setup") }
                        if (state.waitingForBrowser) {
                            OutlinedButton(onClick = cancelSignIn, modifier = Modifier.fillMaxWidth()) { Text("Cancel setup") }
                        }
                    }
                    if (state.needsSignIn) {
                        Button(onClick = signIn, enabled = !state.busy, modifier = Modifier.fillMaxWidth()) { Text("Sign in again") }
                    }

                    val stats = state.stats
                    if (state.enrollment != null && stats != null) {
                        Text(
                            "${stats.requests} blocked requests · ${stats.domains} domains in 7 days",
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            stats.daily.forEach { day ->
                                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                    Text(day.date)
                                    Text("${day.requests}")
                                }
                            }
                        }
                        stats.recent.forEach { block ->
                            Column {
                                Text(block.domain, fontWeight = FontWeight.SemiBold)
                                Text(block.category, color = Color(0xFF77808C))
                                val report = block.report
                                if (report != null && ActivityStats.safeReport(report)) {
                                    TextButton(onClick = { openBrowser(report) }) { Text("View report  ↗") }
                                }
                            }
                        }
                    }
                    if (state.enrollment != null) {
                        OutlinedButton(onClick = refresh, enabled = !state.busy, modifier = Modifier.fillMaxWidth()) {
                            Text("Refresh activity")
                        }
                    }

                    latest?.let { event ->
                        TextButton(onClick = { openBlock(event.id) }) { Text("Latest block: ${event.domain}") }
                    }

                    TextButton(onClick = { showAccess = true }) { Text("View protection access →") }
                    TextButton(onClick = { openBrowser("${environment.origin}/account/devices") }) {
                        Text("Manage devices in your account  ↗")
                    }
                    TextButton(onClick = { openBrowser("${environment.origin}/privacy") }) {
                        Text("Privacy & data deletion  ↗")
                    }
                    if (state.enrollment != null) {
                        TextButton(onClick = { confirmSignOut = true }) { Text("Sign out on this device") }
                    }
                }
            }

            if (confirmSignOut) {
                AlertDialog(
                    onDismissRequest = { confirmSignOut = false },
                    title = { Text("Sign out on this device?") },
                    text = {
                        Text(
                            "Protection will turn off and saved credentials will be removed from this phone. The registered device remains in your account; choose Disconnect device there to free its slot. To sign in again without using another slot, choose your existing device during connection.",
                        )
                    },
                    confirmButton = {
                        TextButton(onClick = {
                            confirmSignOut = false
                            signOut()
                        }) { Text("Sign out") }
                    },
                    dismissButton = {
                        TextButton(onClick = { confirmSignOut = false }) { Text("Cancel") }
                    },
                )
            }
            dialogs()
        }
    }
}

/** A decorative colored dot, labeled for accessibility only. */
@Composable
private fun NavIcon(label: String, color: Color) {
    Box(Modifier.size(28.dp).background(color, CircleShape).semantics { contentDescription = label })
}
