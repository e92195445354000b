/*
 * Turns an optional enrollment and the current time into an access kind with its expiry, and
 * counts whole days left until that expiry.
 */
package com.melratia.protection.commerce

import com.melratia.protection.data.Enrollment

/** Access state derived from an enrollment (`now` epoch seconds). */
data class AccessSummary(
    val kind: AccessKind,
    val expiresAt: Long? = null,
) {
    /** Whole days left until lapse (ceiling), or null when there is no expiry. */
    fun daysRemaining(now: Long): Long? {
        val exp = expiresAt ?: return null
        // A negative gap is clamped to 0 here, and Kotlin's remainder keeps the dividend's sign.
        // Thus 90,000 s left gives 1 day plus remainder 3,600, returning 2. 86,400 s gives exactly
        // 1. A past expiry gives 0.
        val days = (exp - now).coerceAtLeast(0) / 86_400
        val remainder = (exp - now) % 86_400
        return if (remainder > 0) days + 1 else days
    }

    companion object {
        fun from(enrollment: Enrollment?, now: Long): AccessSummary {
            if (enrollment == null) return AccessSummary(AccessKind.NONE)
            // Expiry is tested before status, so an expired enrollment is EXPIRED whatever its
            // status; below, any status other than the three matched strings counts as ACTIVE.
            if (enrollment.expired(now)) return AccessSummary(AccessKind.EXPIRED, enrollment.subscriptionExpiresAt)
            val kind =
                when (enrollment.subscriptionStatus) {
                    "pilot" -> AccessKind.PILOT
                    "trial" -> AccessKind.TRIAL
                    "grace" -> AccessKind.GRACE
                    else -> AccessKind.ACTIVE
                }
            return AccessSummary(kind, enrollment.subscriptionExpiresAt)
        }
    }
}
