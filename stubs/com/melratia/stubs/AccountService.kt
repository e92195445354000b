// Stand-in for the account service: approves PKCE sign-ins as the browser would, enrolls and
// refreshes installations, and reports each installation's blocks from the resolver stand-in.
package com.melratia.stubs

import java.net.URI
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Base64
import java.util.UUID
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Every comment here concerns differences from public standards, since the real account service is
 * not shown.
 */
class AccountService(
    private val resolver: DohResolver,
    private val dohOrigin: String,
    private val clock: () -> Long = System::currentTimeMillis,
) : Dispatcher() {
    private class Grant(val challenge: String, val redirectUri: String, val clientID: String)
    private class Installation(val accountID: String, val installationID: String, val dnsToken: String, val subscriptionExpiresAt: Long) {
        var accessToken = ""
        var accessExpiresAt = 0L
        var refreshToken = ""
    }

    private val categories = listOf("phishing", "malware", "scam", "suspicious")
    private val grants = HashMap<String, Grant>()
    private val byAccess = HashMap<String, Installation>()
    private val byRefresh = HashMap<String, Installation>()
    private val random = SecureRandom()

    init { require(URI(dohOrigin).host == "localhost") }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return error(400, "invalid_request")
        return try {
            when (request.method + " " + url.encodedPath) {
                "GET /native/authorize" -> authorize(url)
                "POST /v1/native/enroll" -> enroll(JSONObject(request.body.readUtf8()))
                "POST /v1/native/refresh" -> refresh(JSONObject(request.body.readUtf8()))
                "GET /v1/native/statistics" -> statistics(url, request.getHeader("Authorization"))
                else -> error(404, "not_found")
            }
        } catch (e: JSONException) { error(400, "invalid_request") }
    }

    private fun authorize(url: HttpUrl): MockResponse {
        val field = { name: String -> url.queryParameter(name)?.takeIf { it.isNotEmpty() } }
        val clientID = field("client_id"); val redirect = field("redirect_uri")
        val challenge = field("code_challenge"); val state = field("state")
        // Only the S256 challenge method is accepted; PKCE also defines the plain method, which
        // this stub rejects with invalid_request.
        if (clientID == null || redirect == null || challenge == null || state == null ||
            field("response_type") != "code" || field("code_challenge_method") != "S256") return error(400, "invalid_request")
        // A code is issued and the redirect returned at once, with no sign-in or consent step of
        // the kind an OAuth 2.0 authorization server puts before issuing a code.
        val code = token()
        // Codes kept here have no lifetime and stay valid until presented, unlike OAuth 2.0, which
        // expects authorization codes to be short-lived.
        grants[code] = Grant(challenge, redirect, clientID)
        return MockResponse().setResponseCode(302)
            .setHeader("Location", "$redirect?state=${URLEncoder.encode(state, "UTF-8")}&code=$code")
    }

    private fun enroll(body: JSONObject): MockResponse {
        // A code is single use: it is dropped on its first presentation, right or wrong.
        val grant = grants.remove(body.optString("code")) ?: return error(401, "invalid_grant")
        if (encode(sha256(body.optString("code_verifier"))) != grant.challenge ||
            body.optString("redirect_uri") != grant.redirectUri || body.optString("client_id") != grant.clientID) return error(401, "invalid_grant")
        val installation = Installation(UUID.randomUUID().toString(), UUID.randomUUID().toString(), token(), clock() / 1000 + 30 * 86400)
        resolver.register(installation.dnsToken)
        return json(200, issue(installation))
    }

    private fun refresh(body: JSONObject): MockResponse {
        val installation = byRefresh[body.optString("refresh_token")]
            ?.takeIf { it.dnsToken == body.optString("dns_token") } ?: return error(401, "invalid_grant")
        return json(200, issue(installation))
    }

    // Rotates both tokens of the installation and returns its enrollment.
    private fun issue(installation: Installation): JSONObject = with(installation) {
        byAccess.remove(accessToken); byRefresh.remove(refreshToken)
        accessToken = token(); refreshToken = token(); accessExpiresAt = clock() / 1000 + 3600
        byAccess[accessToken] = this; byRefresh[refreshToken] = this
        JSONObject().put("accountID", accountID).put("installationID", installationID)
            .put("accessToken", accessToken).put("accessExpiresAt", accessExpiresAt).put("refreshToken", refreshToken)
            .put("dnsToken", dnsToken).put("dohURL", "$dohOrigin/dns-query/$dnsToken").put("resolverHost", "localhost")
            .put("serverAddresses", JSONArray().put("127.0.0.1"))
            .put("subscriptionStatus", "trial").put("subscriptionExpiresAt", subscriptionExpiresAt)
    }

    private fun statistics(url: HttpUrl, authorization: String?): MockResponse {
        val now = clock()
        val installation = authorization?.takeIf { it.startsWith("Bearer ") }?.let { byAccess[it.substring(7)] }
            ?.takeIf { now / 1000 < it.accessExpiresAt } ?: return error(401, "unauthorized")
        if (url.queryParameter("period") != "7d") return error(400, "invalid_period")
        val today = day(now)
        val start = today.minusDays(6).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        val blocks = resolver.blocks(installation.dnsToken).filter { it.at in start..now }
        val daily = JSONArray()
        for (back in 6 downTo 0) {
            val date = today.minusDays(back.toLong())
            daily.put(counts(blocks.filter { day(it.at) == date }).put("date", date.toString()))
        }
        val recent = JSONArray()
        blocks.sortedByDescending { it.at }.distinctBy { it.domain }.take(20).forEach {
            recent.put(JSONObject().put("domain", it.domain).put("category", it.category)
                .put("lastSeen", Instant.ofEpochMilli(it.at).toString())
                .put("reportURL", "https://melratia.com/online-virus-scanner/url/" + encode(sha256(it.domain))))
        }
        return json(200, JSONObject().put("schemaVersion", 1).put("period", "7d").put("timezone", "UTC")
            .put("scope", JSONObject().put("type", "account").put("deviceID", JSONObject.NULL))
            .put("status", "ok").put("generatedAt", Instant.ofEpochMilli(now).toString())
            .put("periodStart", Instant.ofEpochMilli(start).toString()).put("periodEnd", Instant.ofEpochMilli(now).toString())
            .put("totals", counts(blocks)).put("daily", daily).put("recent", recent)
            .put("coverage", JSONObject().put("categories", JSONArray(categories)).put("testDomainsOnly", true)))
    }

    private fun counts(blocks: List<DohResolver.Block>): JSONObject =
        JSONObject().put("blockedRequests", blocks.size).put("uniqueDomains", blocks.map { it.domain }.distinct().size)

    private fun day(millis: Long): LocalDate = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()
    private fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.US_ASCII))
    private fun encode(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    private fun token() = encode(ByteArray(32).also { random.nextBytes(it) })
    private fun error(code: Int, name: String) = json(code, JSONObject().put("error", name))
    private fun json(code: Int, body: JSONObject) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setHeader("Cache-Control", "no-store").setBody(body.toString())
}
