package com.evdabex.config

import android.app.Activity
import android.app.AlertDialog
import android.content.Context

/**
 * Launch-loop protection. Every start is recorded in SharedPreferences; when the app has been
 * started too often within a short time (it keeps crashing and being relaunched), the start is
 * reported and the user is told. No setting turns the check off.
 */
object Loop {
    private const val PREFS_NAME = "launch_loop"
    private const val KEY_START_TIMES = "start_times"
    /** The time window that counts as a short time. */
    private const val LOOP_WINDOW_MS = 60_000L
    /** More starts than this within the window is a launch loop. */
    private const val MAX_STARTS_IN_WINDOW = 5

    /** Records this start and returns true when it completes a launch loop. */
    @JvmStatic
    @Synchronized
    fun checkForDetection(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // Starts older than the window, or stamped in the future by a clock change, are dropped.
        val starts = prefs.getString(KEY_START_TIMES, "").orEmpty()
            .split(',')
            .mapNotNull { it.toLongOrNull() }
            .filter { it in (now - LOOP_WINDOW_MS)..now } + now
        // commit, not apply: a crash right after start must not lose the record.
        prefs.edit().putString(KEY_START_TIMES, starts.joinToString(",")).commit()
        return starts.size > MAX_STARTS_IN_WINDOW
    }

    /** Tells the user about the launch loop; may be called from any thread. */
    @JvmStatic
    fun showErrorAlert(activity: Activity) {
        activity.runOnUiThread {
            if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
            AlertDialog.Builder(activity)
                .setTitle(activity.applicationInfo.loadLabel(activity.packageManager))
                .setMessage("The app has been restarted too many times in a short time and may not work correctly.")
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }
}
