package com.melratia.protection.commerce

/**
 * Pure trial-reminder rules. Both time inputs are epoch **seconds**.
 */
fun trialEnding(access: AccessSummary, now: Long): Boolean {
    if (access.kind != AccessKind.TRIAL) return false
    val exp = access.expiresAt ?: return false
    // The reminder window is the last 172,800 s (2 days) before expiry. An expiry equal to `now`
    // is already outside it.
    return exp > now && exp - now <= 2 * 86_400L
}

/**
 * Whether a trial reminder may be raised: the trial is ending and at least one whole day has passed
 * since the last reminder. A `lastShown` later than `now` (clock moved backwards) suppresses the
 * reminder.
 */
fun mayShowReminder(now: Long, lastShown: Long?, access: AccessSummary): Boolean {
    if (!trialEnding(access, now)) return false
    if (lastShown == null) return true
    if (now < lastShown) return false // don't spam on a backward clock jump (unknown magnitude)
    // Example: a reminder shown at t=0 may be shown again from t=86,400 onward.
    return now - lastShown >= 86_400L
}
