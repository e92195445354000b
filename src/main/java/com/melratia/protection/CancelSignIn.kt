package com.melratia.protection

// Cancels an in-flight sign-in by clearing the saved authorization state.
internal class CancelSignIn(private val model: AppModel) {
    /**
     * Same effect as ClearAuthorization; the pending attempt is dropped.
     */
    operator fun invoke() = model.vault.clear("authorization")
}
