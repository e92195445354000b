/*
 * Publishes the latest block event to Compose state, rereading the store on the IO dispatcher
 * every three seconds until the producing coroutine is cancelled.
 */
package com.melratia.protection.ui

import android.content.Context
import androidx.compose.runtime.ProduceStateScope
import com.melratia.protection.vpn.BlockEvent
import com.melratia.protection.vpn.BlockStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<BlockEvent?>.pollLatestBlocks(context: Context?) {
    // A null context throws here, before any polling starts.
    val store = BlockStore(context!!)
    while (true) {
        // Each read replaces the state, so a null result clears it.
        value = withContext(Dispatchers.IO) { store.latest() }
        delay(3_000)
    }
}
