package com.melratia.protection.data

import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

/**
 * One device's enrollment with the account service: its tokens, its DoH endpoint and its access.
 * Times are epoch seconds. approved is true only for an answer the service has just given.
 */
class Enrollment(
    val accountID: String,
    val installationID: String,
    val accessToken: String,
    val accessExpiresAt: Long,
    val refreshToken: String,
    val dnsToken: String,
    val dohURL: String,
    val resolverHost: String,
    val serverAddresses: List<String>,
    val subscriptionStatus: String,
    val subscriptionExpiresAt: Long,
    val approved: Boolean,
) {
    fun expired(now: Long): Boolean = now >= subscriptionExpiresAt

    fun json(): String = JSONObject()
        .put("accountID", accountID).put("installationID", installationID)
        .put("accessToken", accessToken).put("accessExpiresAt", accessExpiresAt).put("refreshToken", refreshToken)
        .put("dnsToken", dnsToken).put("dohURL", dohURL).put("resolverHost", resolverHost)
        .put("serverAddresses", JSONArray(serverAddresses))
        .put("subscriptionStatus", subscriptionStatus).put("subscriptionExpiresAt", subscriptionExpiresAt)
        .toString()

    override fun toString(): String = "Enrollment(redacted)"

    companion object {
        private val address = Regex("""\d{1,3}(\.\d{1,3}){3}|[0-9a-fA-F:]*:[0-9a-fA-F:]*""")

        /** Every failure surfaces as ClientFailure("response"), as ActivityStats.parse does. */
        fun parse(raw: String, environment: Environment, approved: Boolean = true): Enrollment = try {
            val json = JSONObject(raw)
            val text = { name: String -> json.getString(name).also { require(it.isNotBlank()) } }
            val resolverHost = text("resolverHost")
            // The DoH endpoint uses the account service's scheme and names the resolver host that
            // SessionDns resolves to the listed IP addresses, so no other name is looked up.
            val doh = URI(text("dohURL"))
            require(doh.scheme == URI(environment.origin).scheme && doh.host == resolverHost && doh.userInfo == null && doh.rawFragment == null)
            val list = json.getJSONArray("serverAddresses")
            val addresses = (0 until list.length()).map { list.getString(it) }
            require(addresses.isNotEmpty() && addresses.all { address.matches(it) })
            Enrollment(
                text("accountID"), text("installationID"),
                text("accessToken"), json.getLong("accessExpiresAt").also { require(it > 0) }, text("refreshToken"),
                text("dnsToken"), doh.toString(), resolverHost, addresses,
                text("subscriptionStatus"), json.getLong("subscriptionExpiresAt").also { require(it > 0) },
                approved,
            )
        } catch (e: Exception) { throw ClientFailure("response") }
    }
}
