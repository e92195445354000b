/*
 * Drives the app's screens through Compose and Robolectric. Tests wait for text to appear, click
 * by label, and read browser and activity intents from the application shadow. The StandIns rule
 * wraps the Compose rule, and a reflective reset before each test clears the lifecycle factory's
 * cached Application. Tests cover the restored session, browser setup and callback, consent before
 * VPN permission, sign-out confirmation, the access screen and the block detail screen.
 */
package com.melratia.protection

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.melratia.protection.data.Environment
import com.melratia.protection.data.RecentBlock
import com.melratia.protection.vpn.BlockStore
import com.melratia.protection.vpn.DnsVpnService
import com.melratia.protection.vpn.DnsWire
import com.melratia.protection.vpn.DohTransport
import com.melratia.stubs.StandIns
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val standIns = StandIns()
    private val compose = createEmptyComposeRule()
    /**
     * standIns is the outer rule, so it is set up before the Compose rule and torn down after it.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(standIns).around(compose)

    /** Lifecycle keeps the first Application in a static factory, and each Robolectric test has a new one. */
    @Before
    fun forgetTheLastTestsApplication() {
        // This reflects on a private field: if the lifecycle library renames _instance,
        // getDeclaredField throws NoSuchFieldException and every test fails before its body runs.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    private fun launcher() = ActivityScenario.launch<MainActivity>(
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java),
    )

    /**
     * Polls for up to 15 seconds for any node containing the text; assertExists throws while no
     * such node exists, and runCatching turns that into another try.
     */
    private fun shows(text: String) = compose.waitUntil(15_000) {
        runCatching { compose.onNodeWithText(text, substring = true).assertExists() }.isSuccess
    }

    /**
     * Matches the exact text and scrolls it into view first, because the center's content scrolls.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** Clicks a dialog's button, which sits outside the center's scrolling column. */
    private fun press(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Consumes the next activity started on the application, which must be a view intent, and
     * returns its link; each call takes one, so calls must follow the order of the clicks.
     */
    private fun browsed(): String = shadowOf(app).nextStartedActivity.let {
        assertEquals(Intent.ACTION_VIEW, it.action)
        it.dataString!!
    }

    @Test
    fun launcherShowsTheRestoredSessionWithActivityAndAccountLinks() {
        val session = signedIn(standIns).state.value.enrollment!!
        // One query goes through the session's resolver URL before launch; the screen is then
        // expected to count 1 blocked request.
        DohTransport(session.dohURL, session.subscriptionExpiresAt, OkHttpClient()).exchange(DnsWire.query("phish.test"))
        // The locally recorded event whose id the latest-block row must pass on.
        val (event, _) = BlockStore(app).record("phish.test")
        launcher().use {
            shows("1 blocked requests")
            click("Latest block: phish.test")
            assertEquals(event.id, shadowOf(app).nextStartedActivity.getIntExtra("event", -1))
            click("View report  ↗")
            assertTrue(browsed().startsWith("https://melratia.com/online-virus-scanner/url/"))
            click("Manage devices in your account  ↗")
            assertEquals(Environment(false).origin + "/account/devices", browsed())
            click("Privacy & data deletion  ↗")
            assertEquals(Environment(false).origin + "/privacy", browsed())
        }
    }

    @Test
    fun setupOpensTheBrowserAndTheCallbackLinkSignsIn() {
        launcher().use {
            shows("Setup")
            click("Setup")
            shows("Cancel setup")
        }
        // Read after the scenario closes: activities started on the application stay queued after
        // the activity is gone.
        val authorize = browsed()
        assertTrue(authorize.startsWith(Environment(false).origin + "/native/authorize?"))
        // Opens MainActivity with the approved callback link as a view intent, the way the browser
        // hands it back.
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse(standIns.approve(authorize))).setClass(app, MainActivity::class.java)).use {
            shows("Sign out on this device")
            shows("blocked requests")
        }
    }

    @Test
    fun consentLeadsToVpnPermissionThenTheService() {
        signedIn(standIns)
        launcher().use { scenario ->
            shows("Refresh activity")
            // The first attempt declines the permission request and must show the permission
            // message; the second grants it, after which the service must be started.
            repeat(2) { attempt ->
                compose.onNodeWithTag("protection").performClick()
                shows("How web protection works")
                press("Agree and continue")
                scenario.onActivity { activity ->
                    val prepare = shadowOf(activity).nextStartedActivityForResult
                    // Answers the request the consent started, with this attempt's result code.
                    shadowOf(activity).receiveResult(prepare.intent, if (attempt == 0) Activity.RESULT_CANCELED else Activity.RESULT_OK, null)
                }
                if (attempt == 0) shows("Web protection needs permission to set up the VPN connection.")
            }
            assertEquals(DnsVpnService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        }
    }

    @Test
    fun signOutAsksFirstThenClearsTheSession() {
        signedIn(standIns)
        launcher().use {
            shows("Sign out on this device")
            click("Sign out on this device")
            shows("Sign out on this device?")
            // Cancel dismisses the question without signing out, so the button is clicked again
            // and then confirmed.
            press("Cancel")
            click("Sign out on this device")
            press("Sign out")
            shows("Signed out on this device.")
            shows("Setup")
        }
    }

    @Test
    fun protectionAccessShowsTheEnrollmentsAccessAndGoesBack() {
        signedIn(standIns)
        launcher().use {
            shows("View protection access →")
            click("View protection access →")
            shows("Free trial")
            shows("Sync access")
            click("Sync access")
            click("← Back")
            shows("Refresh activity")
        }
    }

    @Test
    fun blockDetailShowsTheEventOrTheExpiredText() {
        val (event, _) = BlockStore(app).record("phish.test")
        ActivityScenario.launch<BlockDetailActivity>(Intent(app, BlockDetailActivity::class.java).putExtra("event", event.id)).use {
            shows("phish.test")
            shows("The report link will appear when the server provides it.")
            // Enriching while the screen is open must replace the placeholder with the report
            // section without a relaunch.
            BlockStore(app).enrich(event.id, RecentBlock("phish.test", "phishing", "2026-12-01T10:00:00Z", "https://melratia.com/online-virus-scanner/url/a1"))
            shows("Report a false positive")
            click("Protection center")
            assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        }
        // Id 1 is expected to match no stored event here, so the expired text shows.
        ActivityScenario.launch<BlockDetailActivity>(Intent(app, BlockDetailActivity::class.java).putExtra("event", 1)).use {
            shows("This notification has expired.")
        }
    }
}
