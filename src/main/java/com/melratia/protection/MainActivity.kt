package com.melratia.protection

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.melratia.protection.ui.ProtectionApp
import com.melratia.protection.vpn.DnsVpnService

/** The protection center; also receives the sign-in callback link from the browser. */
class MainActivity : ComponentActivity() {
    private val model: AppModel by viewModels()

    // Registered at construction, as the result API requires registration before the activity starts.
    private val permission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            startProtection()
        } else {
            model.protectionMessage("Web protection needs permission to set up the VPN connection.")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // A recreated activity has already handed its starting link to the model.
        if (savedInstanceState == null) handle(intent)
        setContent {
            val state by model.state.collectAsState()
            var consent by remember { mutableStateOf(false) }
            ProtectionApp(
                state = state,
                environment = model.environment,
                openBrowser = ::openBrowser,
                turnOn = { consent = true },
                turnOff = { startService(Intent(this, DnsVpnService::class.java).setAction("stop-protection")) },
                signIn = { model.signIn(::openBrowser) },
                cancelSignIn = model::cancelSignIn,
                refresh = model::refresh,
                signOut = model::signOut,
                openBlock = { id -> startActivity(Intent(this, BlockDetailActivity::class.java).putExtra("event", id)) },
            ) {
                if (consent) {
                    AlertDialog(
                        onDismissRequest = { consent = false },
                        title = { Text("How web protection works") },
                        text = {
                            Text(
                                "Shieldway uses Android’s VPN connection to send website domain lookups to Shieldway’s servers over an encrypted connection. This lets us block known dangerous domains. Domain lookups are linked to your registered device to check access and provide protection activity. We retain limited block events and aggregate statistics; we do not keep a complete browsing history.\n\nThis does not hide your IP address or change your location. It uses your device’s VPN slot, and apps with their own encrypted DNS may bypass protection.",
                                Modifier.verticalScroll(rememberScrollState()),
                            )
                        },
                        confirmButton = {
                            TextButton(onClick = {
                                consent = false
                                agree()
                            }) { Text("Agree and continue") }
                        },
                        dismissButton = {
                            TextButton(onClick = { consent = false }) { Text("Not now") }
                        },
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    override fun onResume() {
        super.onResume()
        model.resumed()
    }

    /** Passes only a VIEW intent with a link on, which is how the browser returns from sign-in. */
    private fun handle(intent: Intent?) {
        val data = intent?.data
        if (intent?.action == Intent.ACTION_VIEW && data != null) model.callback(data.toString())
    }

    private fun openBrowser(url: String) {
        CustomTabsIntent.Builder().build().launchUrl(this, Uri.parse(url))
    }

    /** A null prepare intent means VPN permission is already granted. Block notices need their own permission. */
    private fun agree() {
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        val prepare = VpnService.prepare(this)
        if (prepare != null) permission.launch(prepare) else startProtection()
    }

    private fun startProtection() {
        startService(Intent(this, DnsVpnService::class.java))
    }
}
