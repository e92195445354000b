package com.melratia.protection.commerce

/** One offered plan: period, price, currency and number of devices. */
data class ProtectionPlan(
    val period: PlanPeriod,
    val price: String,
    val currency: String,
    val devices: Int = 1,
)
