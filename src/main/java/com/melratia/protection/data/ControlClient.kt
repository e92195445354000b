/*
 * Calls the control service to enroll a device with an authorization code and verifier, to renew
 * its tokens, and to fetch seven days of statistics. All three go through request on the IO
 * dispatcher. It accepts only a 200 JSON reply within a byte limit and turns each exception into a
 * ClientFailure code.
 */
package com.melratia.protection.data

import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class ControlClient(
    val environment: Environment,
    private val http: OkHttpClient = transport(),
) {
    companion object {
        /**
         * Redirects and retries are off, so each call reaches only environment.origin, and only
         * once; callTimeout caps the whole exchange at 20 seconds.
         */
        fun transport(): OkHttpClient = OkHttpClient.Builder()
            .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false)
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS)
            .callTimeout(20, TimeUnit.SECONDS).build()
    }

    suspend fun enroll(code: String, attempt: AuthorizationAttempt, name: String): Enrollment = withContext(Dispatchers.IO) {
        val body = JSONObject().put("code", code).put("code_verifier", attempt.verifier)
            .put("client_id", environment.clientID).put("redirect_uri", environment.callback)
            .put("platform", "android").put("name", name.take(60))
        Enrollment.parse(request("/v1/native/enroll", body), environment)
    }

    suspend fun refresh(previous: Enrollment): Enrollment = withContext(Dispatchers.IO) {
        val body = JSONObject().put("refresh_token", previous.refreshToken)
            .put("dns_token", previous.dnsToken)
        val updated = Enrollment.parse(request("/v1/native/refresh", body), environment)
        // A refresh must keep the same account, installation and DoH URL; a reply that changes any
        // of them counts as a bad response.
        if (updated.accountID != previous.accountID || updated.installationID != previous.installationID ||
            updated.dohURL != previous.dohURL) throw ClientFailure("response")
        updated
    }

    suspend fun statistics(enrollment: Enrollment): ActivityStats = withContext(Dispatchers.IO) {
        ActivityStats.parse(request("/v1/native/statistics?period=7d", bearer = enrollment.accessToken, limit = 256 * 1024))
    }

    /**
     * A non-null body makes the request a POST, and without one it is a GET; limit defaults to 32
     * KiB.
     */
    private fun request(path: String, body: JSONObject? = null, bearer: String? = null, limit: Int = 32 * 1024): String = try {
        val requestBuilder = Request.Builder().url(environment.origin + path)
            .header("Accept", "application/json").header("Cache-Control", "no-store")
        body?.let { requestBuilder.post(it.toString().toRequestBody("application/json".toMediaType())) }
        bearer?.let { requestBuilder.header("Authorization", "Bearer $it") }
        http.newCall(requestBuilder.build()).execute().use { response ->
            if (response.code != 200) {
                // For example, 409 gives device_limit, while 500 or an unfollowed 302 gives
                // network.
                val code = when (response.code) { 401 -> "unauthorized"; 403 -> "forbidden"; 409 -> "device_limit"; 429 -> "rate_limit"; else -> "network" }
                throw ClientFailure(code)
            }
            // A failed require throws IllegalArgumentException, which becomes "response";
            // "application/json; charset=utf-8" passes once its parameters are stripped.
            require(response.header("Content-Type")?.substringBefore(';')?.trim() == "application/json")
            val payload = response.body ?: throw ClientFailure("response")
            // contentLength is -1 when unknown, so this check passes and the loop below enforces
            // the limit.
            if (payload.contentLength() > limit) throw ClientFailure("response")
            val output = ByteArrayOutputStream()
            // Read in chunks and stop once the size limit would be exceeded
            payload.byteStream().use { input ->
                val buffer = ByteArray(4096)
                while (true) {
                    val read = input.read(buffer); if (read == -1) break
                    // With a 32768 limit, a 4096-byte read after 30720 bytes gives 34816, so the
                    // reply fails as "response".
                    require(output.size() + read <= limit); output.write(buffer, 0, read)
                }
            }
            String(output.toByteArray(), Charsets.UTF_8)
        }
    } catch (failure: ClientFailure) {
        // Rethrowing first keeps a specific code from being replaced by "network" below.
        throw failure
    } catch (failure: IllegalArgumentException) {
        throw ClientFailure("response")
    } catch (failure: Exception) {
        throw ClientFailure("network")
    }

}
