/*
 * Keeps recent blocked-domain events as a JSON array in the vault entry "block-alerts", with one
 * row per domain and at most 20 rows. Each public method holds the shared companion lock around
 * its vault access. record merges repeat blocks of a domain and flags new occurrences, and enrich
 * later adds a category and report to a row by its id.
 */
package com.melratia.protection.vpn

import android.content.Context
import com.melratia.protection.data.ActivityStats
import com.melratia.protection.data.RecentBlock
import com.melratia.protection.data.SecureVault
import org.json.JSONArray
import org.json.JSONObject
import java.security.SecureRandom

class BlockStore(context: Context) {
  private val vault = SecureVault(context)

  /**
   * Any failure yields an empty list. Only 20 rows are parsed, and rows last seen a day or more
   * ago, or in the future, are dropped.
   */
  private fun read(): MutableList<BlockEvent> = runCatching {
    val array = JSONArray(vault.load("block-alerts") ?: "[]")
    (0 until minOf(array.length(), 20)).map { i ->
      array.getJSONObject(i).run {
        BlockEvent(
          id = getInt("id"),
          domain = getString("domain"),
          first = getLong("first"),
          last = getLong("last"),
          category = optString("category").takeIf { it in setOf("phishing", "malware", "scam", "suspicious") },
          report = optString("report").takeIf { ActivityStats.safeReport(it) },
        )
      }
    }.filter { val age = System.currentTimeMillis() - it.last; age in 0..<DAY }.toMutableList()
  }.getOrDefault(mutableListOf())

  private fun save(rows: List<BlockEvent>) {
    val array = JSONArray()
    rows.takeLast(20).forEach { array.put(JSONObject().put("id", it.id).put("domain", it.domain).put("first", it.first).put("last", it.last).put("category", it.category).put("report", it.report)) }
    vault.save("block-alerts", array.toString())
  }

  fun record(domain: String): Pair<BlockEvent, Boolean> = synchronized(lock) {
    val rows = read(); val old = rows.firstOrNull { it.domain == domain }
    val now = System.currentTimeMillis()
    // New ids range from 1000 to Int.MAX_VALUE - 1. The old first time is kept only if the prior
    // block was under 10 minutes ago.
    val event = BlockEvent(
      id = old?.id ?: SecureRandom().nextInt(Int.MAX_VALUE - 1000) + 1000,
      domain = domain,
      first = if (old != null && now - old.last < 10 * 60_000) old.first else now,
      last = now,
      category = old?.category,
      report = old?.report,
    )
    // Re-adding the row at the end makes save's takeLast(20) keep the newest row.
    rows.removeAll { it.domain == domain }
    rows += event
    save(rows)
    // True for a new domain or after a gap of 10 minutes or more.
    event to (old == null || now - old.last >= 10 * 60_000)
  }

  fun enrich(id: Int, metadata: RecentBlock): BlockEvent? = synchronized(lock) {
    val rows = read()
    // Id and domain must both match, so a missing or expired row returns null.
    val index = rows.indexOfFirst { it.id == id && it.domain == metadata.domain }
    if (index < 0) return null
    rows[index] = rows[index].copy(category = metadata.category, report = metadata.report)
    save(rows)
    rows[index]
  }

  fun latest(): BlockEvent? = synchronized(lock) { read().maxByOrNull { it.last } }
  fun get(id: Int): BlockEvent? = synchronized(lock) { read().firstOrNull { it.id == id } }
  fun clear() { synchronized(lock) { vault.clear("block-alerts") } }

  companion object {
    private const val DAY = 24L * 60 * 60 * 1000
    // Shared by all instances so every store serializes access to the same vault entry
    private val lock = Any()
  }
}
