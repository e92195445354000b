/*
 * Immutable snapshot of enrollment, activity stats, protection status, progress flags and
 * messages; a default instance starts with busy true and the other fields null or false.
 */
package com.melratia.protection

import com.melratia.protection.data.ActivityStats
import com.melratia.protection.data.Enrollment
import com.melratia.protection.vpn.ProtectionState

data class AppState(
    val enrollment: Enrollment? = null,
    val stats: ActivityStats? = null,
    val protectionState: ProtectionState = ProtectionState(),
    val busy: Boolean = true,
    val waitingForBrowser: Boolean = false,
    val errorMessage: String? = null,
    val statsMessage: String? = null,
    val needsSignIn: Boolean = false,
    val lastRefreshedAt: Long? = null,
)
