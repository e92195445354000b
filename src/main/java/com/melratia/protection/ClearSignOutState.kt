/*
 * Wipes signed-out data: the stored authorization and enrollment entries, the block store, and any
 * active blocked-website notifications.
 */
package com.melratia.protection

import android.app.Application
import android.app.NotificationManager
import com.melratia.protection.vpn.BlockStore

internal class ClearSignOutState(
    private val model: AppModel,
) {
    suspend fun execute() {
        model.vault.clear("authorization")
        model.vault.clear("enrollment")
        BlockStore(model.getApplication<Application>()).clear()
        // A null NotificationManager skips cancellation; only notifications on the
        // blocked-websites channel are cancelled, so others stay visible.
        model.getApplication<Application>().getSystemService(NotificationManager::class.java)?.apply {
            activeNotifications
                .filter { it.notification.channelId == "blocked-websites" }
                .forEach { cancel(it.id) }
        }
    }
}
