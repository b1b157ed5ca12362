package com.evdabex.config

/**
 * Runs the consent steps through [backend]: update, then the required form when consent is
 * required. The state is kept in [snapshot]; [onChange] gets every new snapshot.
 */
internal class ConsentFlow(
    private val backend: ConsentBackend,
    private val onChange: (ConsentSnapshot) -> Unit
) {
    var snapshot = ConsentSnapshot()
        private set

    private var destroyed = false

    /** Starts a flow unless one is running. Its error, if any, ends up in the snapshot. */
    fun start() {
        if (destroyed || snapshot.inProgress) return
        publish(read(inProgress = true, error = ""))
        backend.update(
            {
                if (!destroyed) {
                    if (backend.consentStatus == "REQUIRED") backend.requiredForm(::finish) else finish(null)
                }
            },
            ::finish
        )
    }

    /** Re-reads the backend into the snapshot, keeping the running flag and the last error. */
    fun refresh(): ConsentSnapshot {
        if (!destroyed) publish(read(snapshot.inProgress, snapshot.error))
        return snapshot
    }

    /** Returns false while a flow runs; otherwise resets the backend and starts a new flow. */
    fun reset(): Boolean {
        if (destroyed || snapshot.inProgress) return false
        backend.reset()
        start()
        return true
    }

    /** Shows the privacy options form; [callback] gets null on success or an error code. */
    fun privacyOptions(callback: (String?) -> Unit) {
        backend.privacyForm { error ->
            if (!destroyed) {
                refresh()
                callback(error)
            }
        }
    }

    fun destroy() {
        destroyed = true
    }

    private fun finish(error: String?) {
        if (!destroyed) publish(read(inProgress = false, error = error.orEmpty()))
    }

    private fun read(inProgress: Boolean, error: String) = ConsentSnapshot(
        canRequestAds = backend.canRequestAds,
        consentStatus = backend.consentStatus,
        privacyOptionsStatus = backend.privacyOptionsStatus,
        inProgress = inProgress,
        error = error
    )

    private fun publish(next: ConsentSnapshot) {
        if (next == snapshot) return
        snapshot = next
        onChange(next)
    }
}
