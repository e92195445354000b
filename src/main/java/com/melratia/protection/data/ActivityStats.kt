/*
 * Parses a JSON activity-statistics payload into an immutable ActivityStats value and validates it
 * as it goes. parse checks the fixed header fields, then the totals, exactly seven daily entries,
 * up to twenty recent blocks and the coverage categories, using counts for each count pair and
 * strings for string arrays. Any failed require, missing key or bad date is caught and rethrown as
 * ClientFailure("response"), so callers see a single failure type. A recent report link that fails
 * safeReport becomes null instead of rejecting the whole payload.
 */
package com.melratia.protection.data

import java.net.URI
import java.time.Instant
import java.time.LocalDate
import org.json.JSONObject

data class ActivityStats(
    val status: String,
    val domains: Long,
    val requests: Long,
    val generatedAt: String,
    val daily: List<DailyActivity>,
    val recent: List<RecentBlock>,
    val coverage: List<String>,
    val testOnly: Boolean
) {
    companion object {
        /**
         * Shared allowlist checked for both recent-block categories and coverage categories.
         */
        private val categories = setOf("phishing", "malware", "scam", "suspicious")

        fun parse(raw: String): ActivityStats = try {
            val json = JSONObject(raw)
            require(json.getInt("schemaVersion") == 1 && json.getString("period") == "7d" && json.getString("timezone") == "UTC")
            val scope = json.getJSONObject("scope")
            require(scope.getString("type") == "account" && scope.isNull("deviceID"))
            val status = json.getString("status"); require(status in setOf("ok", "partial", "collecting"))
            val generatedAt = json.getString("generatedAt")
            // These instants are parsed only to reject malformed timestamps; the results are
            // discarded and generatedAt is kept as the raw string.
            Instant.parse(generatedAt); Instant.parse(json.getString("periodStart")); Instant.parse(json.getString("periodEnd"))
            val (requests, domains) = counts(json.getJSONObject("totals"))
            val dailyArray = json.getJSONArray("daily"); require(dailyArray.length() == 7)
            val daily = (0 until dailyArray.length()).map {
                val item = dailyArray.getJSONObject(it)
                LocalDate.parse(item.getString("date"))
                // Only blockedRequests is stored per day, but counts still validates that day's
                // uniqueDomains.
                DailyActivity(item.getString("date"), counts(item).first)
            }
            // Dates must be distinct, and daily requests must sum exactly to the total: seven days
            // of 3 require a total of 21.
            require(daily.map { it.date }.let { it.distinct().size == 7 } && daily.sumOf { it.requests } == requests)
            val recentArray = json.getJSONArray("recent"); require(recentArray.length() <= 20)
            val recent = (0 until recentArray.length()).map {
                val item = recentArray.getJSONObject(it)
                val domain = item.getString("domain"); val category = item.getString("category")
                require(domain.length <= 253 && domain.matches(Regex("[a-z0-9.-]+")) && category in categories)
                val seen = item.getString("lastSeen"); Instant.parse(seen)
                // An explicit JSON null and a link rejected by safeReport both yield a null
                // report.
                val report = if (item.isNull("reportURL")) null else item.getString("reportURL").takeIf(::safeReport)
                RecentBlock(domain, category, seen, report)
            }
            val cov = json.getJSONObject("coverage"); val coverage = strings(cov, "categories").also { require(it.all { it in categories }) }
            ActivityStats(status, domains, requests, generatedAt, daily, recent, coverage, cov.getBoolean("testDomainsOnly"))
        } catch (e: Exception) { throw ClientFailure("response") }

        private fun counts(obj: JSONObject): Pair<Long, Long> {
            val requests = obj.getLong("blockedRequests"); val domains = obj.getLong("uniqueDomains")
            // Unique domains cannot exceed requests, so 5 requests with 6 domains fails.
            require(requests >= 0 && domains in 0..requests)
            return requests to domains
        }

        private fun strings(obj: JSONObject, name: String): List<String> =
            obj.getJSONArray(name).let { array -> (0 until array.length()).map { array.getString(it) } }

        // Accepts only plain https report links on the scanner's URL report path
        fun safeReport(value: String): Boolean = try {
            val url = URI(value)
            // A port of -1 means the URI names no explicit port, and both query and fragment must
            // be absent.
            url.scheme == "https" && url.host == "melratia.com" && url.port == -1 && url.userInfo == null &&
                url.rawQuery == null && url.rawFragment == null &&
                url.rawPath.matches(Regex("/online-virus-scanner/url/[A-Za-z0-9_-]+"))
        } catch (e: Exception) { false }
    }
}
