/*
 * Shows the user's current access to automatic protection and lets them re-sync it. The caller
 * owns all state: it passes an AccessSummary and a syncing flag, and gets taps back through the
 * sync and back callbacks, so this screen only reads values and never changes them. A status card
 * derives its headline, optional date line and detail text from the access kind and expiry,
 * followed by fixed benefit entries, the sync button and a footnote.
 */
package com.melratia.protection.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melratia.protection.commerce.AccessKind
import com.melratia.protection.commerce.AccessSummary

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
fun SubscriptionScreen(
    access: AccessSummary,
    syncing: Boolean,
    sync: () -> Unit,
    back: () -> Unit,
) {
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Zero content padding lets the back link line up with the left edge of the content below
        // instead of being inset by the button's default padding.
        TextButton(onClick = back, contentPadding = PaddingValues(0.dp)) {
            Text("← Back")
        }
        Text(
            "Your protection",
            fontSize = 30.sp,
            fontWeight = FontWeight.SemiBold,
        )

        Surface(
            color = Color(0xFFF5F7FA),
            shape = RoundedCornerShape(20.dp),
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(22.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Because this when is used as a value with no else branch, the compiler requires
                // every AccessKind entry to be listed, so adding a kind forces an update here and
                // in the detail text below.
                val headline = when (access.kind) {
                    AccessKind.PILOT -> "Pilot access"
                    AccessKind.TRIAL -> "Free trial"
                    AccessKind.ACTIVE -> "Subscription active"
                    AccessKind.GRACE -> "Access grace period"
                    AccessKind.EXPIRED -> "Access has ended"
                    AccessKind.NONE -> "Connect your account"
                }
                Text(headline, fontSize = 21.sp, fontWeight = FontWeight.SemiBold)
                // The expiry is read as Unix epoch seconds, and a null expiry drops the date line
                // entirely. The pattern uses English month names whatever the device language, but
                // the device time zone decides the day: 86400 shows as "Jan 2, 1970" in UTC and as
                // "Jan 1, 1970" in a zone behind UTC.
                access.expiresAt?.let { epochSeconds ->
                    val formatted = DateTimeFormatter
                        .ofPattern("MMM d, yyyy", Locale.ENGLISH)
                        .withZone(ZoneId.systemDefault())
                        .format(Instant.ofEpochSecond(epochSeconds))
                    // Only EXPIRED uses past-tense wording; every other kind with an expiry, GRACE
                    // included, reads "Access until".
                    Text(
                        if (access.kind == AccessKind.EXPIRED) {
                            "Ended $formatted"
                        } else {
                            "Access until $formatted"
                        },
                        color = Color(0xFF77808C),
                    )
                }
                val detail = when (access.kind) {
                    AccessKind.PILOT -> "Your current pilot access does not require a purchase."
                    AccessKind.TRIAL -> "Your trial gives you automatic protection while it is active."
                    AccessKind.ACTIVE -> "Your account has an active subscription. Turn protection on to use it."
                    AccessKind.GRACE -> "Your account has temporary access during a grace period. Sync to check its current status."
                    AccessKind.EXPIRED -> "Automatic protection is no longer available with this access. Website reports remain free."
                    AccessKind.NONE -> "Sign in to sync access already linked to your Melratia account."
                }
                Text(detail, lineHeight = 22.sp)
            }
        }

        Text(
            "More confidence in every click",
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
        )
        SubscriptionBenefit("Help keep your money and passwords safe", "Avoid known scam shops and fake sign-in pages while protection is on.")
        SubscriptionBenefit("Know when a site deserves caution", "If a website is blocked, see why and open its safety report.")
        SubscriptionBenefit("Less checking. More peace of mind.", "Browse with protection that updates as new dangerous websites are identified.")

        // The button is disabled while a sync is running, so sync is not called again until the
        // caller clears the flag. It also stays disabled for NONE, matching the card's prompt to
        // sign in before syncing.
        OutlinedButton(
            onClick = sync,
            enabled = !syncing && access.kind != AccessKind.NONE,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (syncing) "Syncing…" else "Sync access") }

        Text(
            "Already have access? Sign in with the same Melratia account, then sync. " +
                "A subscription alone does not turn protection on.",
            color = Color(0xFF77808C),
            fontSize = 13.sp,
            lineHeight = 20.sp,
        )
    }
}

/**
 * Puts a semibold title above a smaller gray description, 5 dp apart, for each benefit entry on
 * the screen.
 */
@Composable
private fun SubscriptionBenefit(title: String, description: String) {
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Text(
            title,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            description,
            color = Color(0xFF77808C),
            fontSize = 14.sp,
            lineHeight = 21.sp,
        )
    }
}
