package com.melratia.protection

// Clears the pending authorization attempt from the vault.
internal class ClearAuthorization(private val model: AppModel) {
    /**
     * Uses the same "authorization" key that LoadAuthorization reads and CallbackHandler consumes.
     */
    operator fun invoke() = model.vault.clear("authorization")
}
