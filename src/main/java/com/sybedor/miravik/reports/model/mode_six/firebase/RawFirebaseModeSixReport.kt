package com.sybedor.miravik.reports.model.mode_six.firebase

/**
 * Represents a Mode Six Report that can be stored in Firebase.
 */
data class RawFirebaseModeSixReport(
        val metadata: ModeSixMetadata? = null,
        val value: ModeSixValue? = null
)
