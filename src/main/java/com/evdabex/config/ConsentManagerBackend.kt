/*
 * Implements ConsentBackend on the Google UMP SDK, using the manager's ConsentInformation,
 * activity and display config. Status getters turn SDK values into strings that ConsentSnapshot
 * compares against. update sends a consent info request, while requiredForm and privacyForm
 * present SDK forms. Each reports back with null on success or a fixed error code, and SDK error
 * details are only logged under TAG.
 */
package com.evdabex.config

import android.util.Log
import androidx.lifecycle.Lifecycle
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform

private const val TAG = "ConsentManager"

internal class ConsentManagerBackend(
    private val manager: ConsentManager
) : ConsentBackend {
    override fun getCanRequestAds(): Boolean = manager.information.canRequestAds()

    /**
     * Any status other than the three listed, such as the SDK's unknown value, becomes "UNKNOWN".
     */
    override fun getConsentStatus(): String = when (manager.information.consentStatus) {
        ConsentInformation.ConsentStatus.NOT_REQUIRED -> "NOT_REQUIRED"
        ConsentInformation.ConsentStatus.REQUIRED -> "REQUIRED"
        ConsentInformation.ConsentStatus.OBTAINED -> "OBTAINED"
        else -> "UNKNOWN"
    }

    /**
     * The enum name is used as is, so a required status yields "REQUIRED", the value
     * ConsentSnapshot checks.
     */
    override fun getPrivacyOptionsStatus(): String =
        manager.information.privacyOptionsRequirementStatus.name

    override fun update(success: () -> Unit, failure: (String?) -> Unit) {
        // The under-age tag is set only when the config value is exactly 1.
        val params = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(manager.config.admobUnderAgeOfConsent == 1)
            .apply {
                // Debug settings are attached only when debugEnabled; an unrecognised geography
                // string falls back to DEBUG_GEOGRAPHY_DISABLED.
                if (manager.debugEnabled) {
                    val debug = ConsentDebugSettings.Builder(manager.activity)
                    manager.config.umpTestDeviceIds.forEach(debug::addTestDeviceHashedId)
                    debug.setDebugGeography(
                        when (manager.config.umpDebugGeography) {
                            "EEA" -> ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA
                            "OTHER" -> ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_OTHER
                            "REGULATED_US_STATE" ->
                                ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_REGULATED_US_STATE

                            else -> ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_DISABLED
                        }
                    )
                    setConsentDebugSettings(debug.build())
                }
            }
            .build()

        manager.information.requestConsentInfoUpdate(
            manager.activity,
            params,
            success::invoke,
            { error ->
                Log.w(TAG, "Consent update ${error.errorCode}: ${error.message}")
                failure("consent_update_failed")
            }
        )
    }

    /**
     * Shows the form now if the activity is resumed; otherwise it replaces any earlier pendingForm
     * and waits for ConsentManager.onResume. An exception while starting the form is reported as
     * "consent_form_failed".
     */
    override fun requiredForm(done: (String?) -> Unit) {
        val form: () -> Unit = {
            try {
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                    manager.activity
                ) { error ->
                    if (error != null) Log.w(TAG, "Consent form ${error.errorCode}: ${error.message}")
                    done(if (error == null) null else "consent_form_failed")
                }
            } catch (error: Exception) {
                Log.w(TAG, "Could not present consent form", error)
                done("consent_form_failed")
            }
        }

        if (manager.activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            form()
        } else {
            manager.pendingForm = form
        }
    }

    /**
     * There is no lifecycle check here; ConsentManager.showPrivacyOptions checks for RESUMED
     * before the request reaches the flow.
     */
    override fun privacyForm(done: (String?) -> Unit) {
        UserMessagingPlatform.showPrivacyOptionsForm(
            manager.activity
        ) { error ->
            if (error != null) Log.w(TAG, "Privacy options ${error.errorCode}: ${error.message}")
            done(if (error == null) null else "privacy_options_failed")
        }
    }

    override fun reset() {
        // Clears the consent state the SDK has stored on the device.
        manager.information.reset()
    }
}
