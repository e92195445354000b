package com.melratia.protection

import android.app.Application
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.melratia.stubs.StandIns
import org.robolectric.Shadows.shadowOf

val app: Application get() = RuntimeEnvironment.getApplication()

/** Runs the main looper until the condition holds; fails after the given seconds. */
fun waitFor(seconds: Int = 15, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1_000L
    while (true) {
        // Queued main-looper work runs only when the looper is idled here, so each round lets
        // posted work move the model along before the check.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // The condition is tested before the deadline, so a condition that already holds passes
        // even with zero seconds.
        check(System.currentTimeMillis() < end) { "condition not met in $seconds s" }
        Thread.sleep(20)
    }
}

/** A new AppModel, once restored, starts signing in: it opens the browser at the returned link. */
fun browserSignIn(): Pair<AppModel, String> {
    val model = AppModel(app)
    waitFor { !model.state.value.busy }
    var url = ""
    model.signIn { url = it }
    waitFor { url.isNotEmpty() && model.state.value.waitingForBrowser }
    return model to url
}

/** Signs a new AppModel in as the user would: the browser approves the authorize link, the callback returns. */
fun signedIn(standIns: StandIns): AppModel {
    val (model, url) = browserSignIn()
    model.callback(standIns.approve(url))
    waitFor { model.state.value.stats != null }
    return model
}
