/*
 * Holds one sign-in attempt made of a random verifier, a random state and a creation time in epoch
 * seconds. create() makes a fresh attempt, and url() builds the authorize link carrying the
 * SHA-256 challenge of the verifier. json() and fromJson() keep the attempt between opening that
 * link and receiving the redirect. code() then checks the redirect against the stored state, a
 * 1800-second window and the environment's callback, and turns any failure into
 * ClientFailure("callback").
 */
package com.melratia.protection.data

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import org.json.JSONObject

class AuthorizationAttempt(val verifier: String, val state: String, val createdAt: Long) {
    /**
     * Recomputed on each read as base64url without padding of the SHA-256 of the verifier's ASCII
     * bytes, so only the verifier needs storing.
     */
    val challenge: String
        get() = encode(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

    fun url(env: Environment): String {
        val fields = linkedMapOf(
            "client_id" to env.clientID,
            "response_type" to "code",
            "redirect_uri" to env.callback,
            "code_challenge_method" to "S256",
            "code_challenge" to challenge,
            "state" to state
        )
        return env.origin + "/native/authorize?" + fields.entries.joinToString("&") { "${escape(it.key)}=${escape(it.value)}" }
    }

    // Validates the redirect against this attempt and returns the authorization code.
    fun code(callback: String, env: Environment, now: Long = now()): String = try {
        // Rejects a clock behind createdAt and attempts older than 30 minutes; with createdAt
        // 1000, now must be 1000 to 2800.
        require(now >= createdAt && now - createdAt <= 1800)
        val uri = URI(callback)
        require("${uri.scheme}://${uri.rawAuthority}${uri.rawPath}" == env.callback)
        require(uri.rawFragment == null && uri.userInfo == null && uri.port == -1)
        val pairs = uri.rawQuery.orEmpty().split('&').map { item ->
            item.split('=', limit = 2).also { require(it.size == 2) }.let { decode(it[0]) to decode(it[1]) }
        }
        // Exactly two parameters, state and code, each once, so extra or repeated keys fail.
        require(pairs.size == 2 && pairs.map { it.first }.toSet() == setOf("state", "code"))
        val receivedState = pairs.single { it.first == "state" }.second.toByteArray()
        // Compares the returned state in constant time.
        require(MessageDigest.isEqual(receivedState, state.toByteArray()))
        // Requires 43 to 128 base64url characters, and the matched code is the returned value.
        pairs.single { it.first == "code" }.second.also { require(Regex("""[A-Za-z0-9_-]{43,128}""").matches(it)) }
    } catch (e: Exception) { throw ClientFailure("callback") }

    fun json(): String = JSONObject().put("verifier", verifier).put("state", state).put("createdAt", createdAt).toString()

    override fun toString(): String = "AuthorizationAttempt(redacted)"

    companion object {
        fun now(): Long = System.currentTimeMillis() / 1000
        fun create(): AuthorizationAttempt = AuthorizationAttempt(random(), random(), now())
        fun fromJson(raw: String): AuthorizationAttempt = JSONObject(raw).run { AuthorizationAttempt(getString("verifier"), getString("state"), getLong("createdAt")) }
        /**
         * 32 random bytes encode to 43 characters.
         */
        private fun random(): String = encode(ByteArray(32).also { SecureRandom().nextBytes(it) })
        private fun encode(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        private fun escape(value: String) = URLEncoder.encode(value, "UTF-8")
        private fun decode(value: String) = URLDecoder.decode(value, "UTF-8")
    }
}
