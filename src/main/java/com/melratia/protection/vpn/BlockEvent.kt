/*
 * Describes one blocked domain with its first and last block times.
 */
package com.melratia.protection.vpn

data class BlockEvent(val id: Int, val domain: String, val first: Long, val last: Long, val category: String? = null, val report: String? = null) {
  /**
   * Null or unlisted categories get the generic policy label.
   */
  val reason: String get() = when (category) { "phishing" -> "Phishing"; "scam" -> "Scam"; "suspicious" -> "Suspicious website"; "malware" -> "Malware"; else -> "Blocked by security policy" }
}
