package com.melratia.protection

import com.melratia.protection.data.Enrollment

// Reads and decodes a saved enrollment, if any.
internal class LoadEnrollment(private val model: AppModel) {
    /**
     * Decoded enrollments always start with approved = false, whatever was stored.
     */
    operator fun invoke(): Enrollment? =
        model.vault.load("enrollment")?.let { Enrollment.parse(it, model.environment, approved = false) }
}
