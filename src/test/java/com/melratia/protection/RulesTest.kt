package com.melratia.protection

import androidx.test.core.app.ApplicationProvider
import com.melratia.protection.data.ClientFailure
import com.melratia.protection.data.Enrollment
import com.melratia.protection.data.Environment
import com.melratia.protection.data.SecureVault
import com.melratia.stubs.AndroidKeyStore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val environment = Environment(false)
    private val answer = JSONObject()
        .put("accountID", "a1").put("installationID", "i1")
        .put("accessToken", "t").put("accessExpiresAt", 2_000_000_000L).put("refreshToken", "r")
        .put("dnsToken", "d").put("dohURL", "https://dns.example/dns-query/d").put("resolverHost", "dns.example")
        .put("serverAddresses", JSONArray(listOf("192.0.2.1"))).put("subscriptionStatus", "trial").put("subscriptionExpiresAt", 2_000_000_000L)

    @Test
    fun vaultKeepsValuesEncryptedAndClears() {
        AndroidKeyStore.install()
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        SecureVault(context).save("enrollment", "secret value")
        val stored = context.getSharedPreferences("vault", 0).getString("enrollment", null)!!
        assert(!stored.contains("secret"))
        assertEquals("secret value", SecureVault(context).load("enrollment"))
        SecureVault(context).clear("enrollment")
        assertNull(SecureVault(context).load("enrollment"))
    }

    @Test
    fun enrollmentParseRoundTripsAndRefusesBadAnswers() {
        val parsed = Enrollment.parse(answer.toString(), environment)
        assertEquals("dns.example", Enrollment.parse(parsed.json(), environment, approved = false).resolverHost)
        val refused = listOf(
            JSONObject(answer.toString()).put("dohURL", "http://dns.example/dns-query/d"),
            JSONObject(answer.toString()).put("resolverHost", "other.example"),
            JSONObject(answer.toString()).put("serverAddresses", JSONArray(listOf("dns.example"))),
            JSONObject(answer.toString()).apply { remove("dnsToken") },
            "not json",
        )
        refused.forEach { raw -> assertEquals("response", assertThrows(ClientFailure::class.java) { Enrollment.parse(raw.toString(), environment) }.kind) }
    }
}
