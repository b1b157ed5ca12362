/*
 * Tracks ad consent for a WebView activity by driving a ConsentFlow built on
 * ConsentManagerBackend. Each snapshot the flow hands to its callback updates a floating
 * privacy-options button, goes to the page as a "consentStatusChanged" JSON event through emit,
 * and is passed to changed. Once destroyed, or while the activity is finishing, start returns at
 * once and canLoadAds answers false, while resetConsent and showPrivacyOptions still emit one
 * result, carrying an error code. The host must forward onResume, which runs a consent form the
 * backend deferred through pendingForm, and destroy, which settles a waiting privacy request and
 * removes the button.
 */
package com.evdabex.config

import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import com.google.android.ump.ConsentInformation
import com.google.android.ump.UserMessagingPlatform
import org.json.JSONObject

class ConsentManager(
    internal val activity: WebViewActivity,
    internal val config: WebViewActivity.DisplayConfig,
    private val emit: (String, JSONObject) -> Unit,
    private val changed: (ConsentSnapshot) -> Unit
) {
    /**
     * Internal so ConsentManagerBackend can query and reset the same instance; it is fetched with
     * the application context.
     */
    internal val information: ConsentInformation =
        UserMessagingPlatform.getConsentInformation(activity.applicationContext)
    /**
     * Set by the backend when a consent form is requested before the activity is resumed; onResume
     * runs it once and clears it.
     */
    internal var pendingForm: (() -> Unit)? = null
    /**
     * Requires both flags, so UMP debug settings never apply without test ads; it also gates
     * resetConsent.
     */
    val debugEnabled: Boolean = config.admobUseTestAds && config.umpDebugEnabled

    /**
     * Must be declared before flow, because property initializers run in order and flow is built
     * from backend.
     */
    private val backend: ConsentBackend = ConsentManagerBackend(this)

    companion object {
        // Static the Java helper ApiStringSupplierPair calls: shows the consent form if required.
        @JvmStatic fun showRequiredForm(m: ConsentManager, done: (String?) -> Unit): Any = m.backend.requiredForm(done)
    }

    /**
     * The button is updated before the event is emitted and before the changed listener runs.
     */
    private val flow: ConsentFlow = ConsentFlow(backend) { snapshot ->
        updatePrivacyButton(snapshot)
        emit("consentStatusChanged", json(snapshot))
        changed(snapshot)
    }

    private var destroyed = false
    private var privacyButton: TextView? = null
    /**
     * Non-null while a privacy options request is waiting for its result; a second request is
     * refused, and destroy answers it with "activity_destroyed".
     */
    private var pendingPrivacyResult: ((String?) -> Unit)? = null

    val snapshot: ConsentSnapshot
        get() = flow.snapshot

    fun start() {
        if (destroyed || activity.isFinishing || activity.isDestroyed) return
        flow.start()
    }

    /**
     * Short-circuits, so flow.refresh() is called only while the manager and activity are alive.
     */
    fun canLoadAds(): Boolean =
        !destroyed &&
            !activity.isFinishing &&
            !activity.isDestroyed &&
            flow.refresh().canRequestAds

    /**
     * Always emits exactly one consentResetResult: the blocking error, "" when flow.reset()
     * returns true, "consent_in_progress" when it returns false, or "consent_reset_failed" if it
     * throws.
     */
    fun resetConsent() {
        val error = resetBlockedError()
        if (error != null) {
            emit("consentResetResult", json(error = error))
            return
        }
        try {
            val started = flow.reset()
            emit("consentResetResult", json(error = if (started) "" else "consent_in_progress"))
        } catch (_: Exception) {
            emit("consentResetResult", json(error = "consent_reset_failed"))
        }
    }

    fun showPrivacyOptions() {
        val error = privacyOptionsBlockedError()
        if (error != null) {
            emit("privacyOptionsResult", json(error = error))
            return
        }
        // The pending slot is cleared before emitting, so a listener may ask again at once; a null
        // result becomes "", which reports success.
        val callback: (String?) -> Unit = { result ->
            pendingPrivacyResult = null
            emit("privacyOptionsResult", json(error = result.orEmpty()))
        }
        pendingPrivacyResult = callback
        flow.privacyOptions(callback)
    }

    fun onResume() {
        if (destroyed) return
        // Taking and clearing the field before invoking means each deferred form runs at most
        // once.
        val form = pendingForm
        pendingForm = null
        form?.invoke()
        updatePrivacyButton(snapshot)
    }

    fun destroy() {
        // Set first so any later start, canLoadAds or button update returns early.
        destroyed = true
        pendingForm = null
        flow.destroy()
        pendingPrivacyResult?.invoke("activity_destroyed")
        pendingPrivacyResult = null
        privacyButton?.let { (it.parent as? FrameLayout)?.removeView(it) }
        privacyButton = null
    }

    /**
     * success is true only when error is empty. For example, json(error = "debug_disabled")
     * reports success false and takes every other field from the current snapshot.
     */
    fun json(
        snapshot: ConsentSnapshot = this.snapshot,
        error: String = snapshot.error
    ): JSONObject = JSONObject().apply {
        put("success", error.isEmpty())
        put("error", error)
        put("canRequestAds", snapshot.canRequestAds)
        put("consentStatus", snapshot.consentStatus)
        put("privacyOptionsRequired", snapshot.privacyOptionsRequired)
        put("privacyOptionsStatus", snapshot.privacyOptionsStatus)
        put("inProgress", snapshot.inProgress)
        put("debugEnabled", debugEnabled)
    }

    private fun resetBlockedError(): String? = when {
        destroyed || activity.isDestroyed || activity.isFinishing -> "activity_destroyed"
        !debugEnabled -> "debug_disabled"
        else -> null
    }

    private fun privacyOptionsBlockedError(): String? = when {
        destroyed || activity.isDestroyed || activity.isFinishing -> "activity_destroyed"
        // The privacy form is only requested while the activity is in the foreground; otherwise
        // the caller gets "activity_not_resumed".
        !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) -> "activity_not_resumed"
        pendingPrivacyResult != null -> "consent_in_progress"
        else -> null
    }

    private fun updatePrivacyButton(snapshot: ConsentSnapshot) {
        if (destroyed || activity.isFinishing || activity.isDestroyed) return
        if (!snapshot.privacyOptionsRequired) {
            privacyButton?.visibility = View.GONE
            return
        }

        // Without the content frame there is nowhere to attach the button, so nothing changes.
        val content = activity.findViewById<FrameLayout>(android.R.id.content) ?: return
        val density = activity.resources.displayMetrics.density
        // Converts dp to pixels, truncating; at density 2.75, dp(48) gives 132.
        fun dp(value: Int) = (value * density).toInt()

        // Created and added to the content frame only once, then reused; layout, visibility and
        // enabled state are reapplied on every call.
        val button = privacyButton ?: TextView(activity).apply {
            text = activity.getString(R.string.ads_privacy_options)
            contentDescription = text
            textSize = 12f
            gravity = Gravity.CENTER
            setTextColor(0xFFFFFFFF.toInt())
            setPadding(dp(12), 0, dp(12), 0)
            minimumHeight = dp(48)
            background = GradientDrawable().apply {
                cornerRadius = dp(24).toFloat()
                setColor(0xDD303030.toInt())
            }
            elevation = dp(4).toFloat()
            setOnClickListener { showPrivacyOptions() }
            content.addView(this)
            privacyButton = this
        }

        val insets = activity.getSystemBarInsets()
        // Places the button below the system bars and the action bar; with insets.top 63, an
        // action bar of 147 and density 2.625, the margin is 63 + 147 + 10 = 220 px.
        val topMargin = insets.top + activity.getTopActionBarHeight() + dp(4)
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            dp(48),
            Gravity.TOP or Gravity.END
        )
        params.topMargin = topMargin
        params.marginEnd = dp(8)
        button.layoutParams = params
        button.visibility = View.VISIBLE
        // Taps are disabled while the flow reports work in progress.
        button.isEnabled = !snapshot.inProgress
        // Keeps the button above views added to the content frame after it.
        button.bringToFront()
    }
}
