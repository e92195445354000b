// Starts the stand-ins on this machine for a run or a test: the account service and the DoH resolver
// on loopback, and the keystore; the app's origin setting ("melratia.origin") points at the account
// stand-in.
package com.melratia.stubs

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockWebServer
import org.junit.rules.ExternalResource

class StandIns : ExternalResource() {
    val resolver = DohResolver()
    val resolverServer = MockWebServer()
    private val accountServer = MockWebServer()

    public override fun before() {
        AndroidKeyStore.install()
        resolverServer.dispatcher = resolver
        resolverServer.start()
        accountServer.dispatcher = AccountService(resolver, "http://localhost:${resolverServer.port}")
        accountServer.start()
        System.setProperty("melratia.origin", "http://127.0.0.1:${accountServer.port}")
    }

    public override fun after() {
        accountServer.shutdown()
        resolverServer.shutdown()
        System.clearProperty("melratia.origin")
    }

    /** Plays the browser: the user approves at the authorize page, which sends back the callback link. */
    fun approve(url: String): String = OkHttpClient.Builder().followRedirects(false).build()
        .newCall(Request.Builder().url(url).build()).execute().use { checkNotNull(it.header("Location")) }
}
