package com.melratia.protection.commerce

/** A plan period with its text label. */
enum class PlanPeriod(
    val label: String,
) {
    /**
     * Each label is the text shown for its period.
     */
    YEAR("year"),

    MONTH("month"),
}
