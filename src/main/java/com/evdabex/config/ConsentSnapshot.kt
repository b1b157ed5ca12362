/*
 * Holds an immutable consent state, with defaults for unknown values; privacy options count as
 * required only when privacyOptionsStatus is exactly "REQUIRED".
 */
package com.evdabex.config

data class ConsentSnapshot(
    val canRequestAds: Boolean = false,
    val consentStatus: String = "UNKNOWN",
    val privacyOptionsStatus: String = "UNKNOWN",
    val inProgress: Boolean = false,
    val error: String = ""
) {
    val privacyOptionsRequired: Boolean
        get() = privacyOptionsStatus == "REQUIRED"
}
