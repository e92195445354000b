package com.melratia.protection.data

/** One recent block from the statistics; report is null when the link was missing or unsafe. */
data class RecentBlock(val domain: String, val category: String, val lastSeen: String, val report: String?)
