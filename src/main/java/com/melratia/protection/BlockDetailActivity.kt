/*
 * Shows one blocked-request record on a Compose screen, found in BlockStore by the integer "event"
 * extra. The record sits in remembered state that a coroutine re-reads once a second for 30
 * seconds, so fields that start out null (category, report) can fill in and redraw the screen. A
 * null record shows an expiry message. Otherwise the screen shows the domain, reason and
 * last-block time, plus either a report button or a placeholder line. The bottom button opens
 * MainActivity and closes this screen.
 */
package com.melratia.protection

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.melratia.protection.vpn.BlockStore
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay

/** Shows the details of one blocked request, looked up by the event id passed in the intent. */
class BlockDetailActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // A missing extra gives -1, which is still passed to BlockStore.get, so what the store
        // returns for that id decides whether the expiry text shows.
        val eventId = intent.getIntExtra("event", -1)
        setContent {
            // runCatching turns any exception from creating the store or reading from it into
            // null, so a failed read looks the same as an expired event; remember keeps this first
            // read from running again on every recomposition.
            val event = remember { mutableStateOf(runCatching { BlockStore(this).get(eventId) }.getOrNull()) }
            // Re-read the stored event once a second for 30 seconds so late server details show up.
            LaunchedEffect(eventId) {
                // After 30 reads, about 30 seconds, polling stops, so details that arrive later
                // show only when the screen is opened again; the effect is keyed on eventId and is
                // cancelled when the composition leaves.
                repeat(30) {
                    delay(1_000)
                    // Each assignment replaces the state and triggers a redraw; a read that fails
                    // partway through sets the value back to null and brings back the expiry text.
                    event.value = runCatching { BlockStore(this@BlockDetailActivity).get(eventId) }.getOrNull()
                }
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
                    // Inset padding comes before content padding and scrolling, so content stays
                    // clear of system bars and long text scrolls instead of being cut off.
                    Column(
                        Modifier.windowInsetsPadding(WindowInsets.safeDrawing).padding(24.dp)
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(20.dp),
                    ) {
                        Text("Website blocked", style = MaterialTheme.typography.headlineLarge)
                        val e = event.value
                        if (e == null) {
                            Text("This notification has expired. Block details are kept for 24 hours.")
                        } else {
                            Text(e.domain, style = MaterialTheme.typography.headlineSmall)
                            Surface(shape = MaterialTheme.shapes.medium, color = Color(0xFFFFF1EE)) {
                                Text(
                                    e.reason,
                                    Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                                    color = Color(0xFFA12D24),
                                    style = MaterialTheme.typography.titleMedium,
                                )
                            }
                            Text(
                                "Northgate blocked access to this domain. The request may have come from a background app.",
                            )
                            // The category itself is never shown; only its absence adds this
                            // notice.
                            if (e.category == null) {
                                Text("The server confirmed the block. Detailed classification is not available yet.")
                            }
                            // last is read as epoch milliseconds and shown in the device time
                            // zone; the pattern has no year, a day with no leading zero and a
                            // 24-hour clock, so a morning time reads like 09:07.
                            Text("Last blocked: ${Instant.ofEpochMilli(e.last).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("MMM d, HH:mm"))}")
                            // Copying report into a local val lets the click lambda use it as a
                            // non-null String.
                            val report = e.report
                            if (report == null) {
                                Text("The report link will appear when the server provides it.")
                            } else {
                                Button(
                                    onClick = {
                                        CustomTabsIntent.Builder().build().launchUrl(this@BlockDetailActivity, Uri.parse(report))
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                ) { Text("Report a false positive") }
                            }
                        }
                        // finish() after starting MainActivity removes this screen, so Back does
                        // not return to it.
                        OutlinedButton(
                            onClick = {
                                startActivity(Intent(this@BlockDetailActivity, MainActivity::class.java))
                                finish()
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Protection center") }
                    }
                }
            }
        }
    }
}
