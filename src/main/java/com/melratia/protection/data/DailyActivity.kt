/*
 * Holds one day's request count, labelled by a date string.
 */
package com.melratia.protection.data

data class DailyActivity(val date: String, val requests: Long)
