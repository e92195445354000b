package com.melratia.protection

import com.melratia.protection.vpn.ProtectionState

import kotlinx.coroutines.flow.FlowCollector

// Applies each emitted protection state to `model.mutable`, flagging sign-in
// as needed when the account is required.
internal class StateCollector(
    private val model: AppModel,
) : FlowCollector<ProtectionState> {
    /**
     * needsSignIn is sticky: once any emitted state requires an account, later states never clear
     * it here.
     */
    override suspend fun emit(value: ProtectionState) {
        model.mutable.value = model.mutable.value.copy(
            protectionState = value,
            needsSignIn = model.mutable.value.needsSignIn || value.accountRequired,
        )
    }
}
