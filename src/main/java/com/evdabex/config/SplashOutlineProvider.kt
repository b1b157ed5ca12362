/*
 * Clips a view to a rounded rectangle covering its current full size, with a corner radius given
 * in pixels.
 */
package com.evdabex.config

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

// Simple clipping provider so corner radius clips without touching image drawable internals.
class SplashOutlineProvider(private val iconRadiusPx: Float) : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        // The outline is built from the view's current size, so the rounding follows layout
        // changes.
        outline.setRoundRect(0, 0, view.width, view.height, iconRadiusPx)
    }
}
