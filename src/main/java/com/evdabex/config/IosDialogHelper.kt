package com.evdabex.config

import android.app.Activity
import android.app.Dialog
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.animation.OvershootInterpolator
import android.widget.TextView

/**
 * iOS 风格对话框 — 模仿 UIAlertController 设计
 *
 * 视觉特征：
 *   - 背景随系统浅色/深色模式切换
 *   - 按钮文字：iOS Blue #007AFF（浅色）/ #0A84FF（深色）
 *   - 危险按钮：iOS Red #FF3B30（浅色）/ #FF453A（深色）
 *   - 入场：缩放 + 淡入动画（220ms）
 */
object IosDialogHelper {

    /** Closes the dialog whose button was clicked (ClickActionListener kind 0). */
    @JvmStatic
    fun dismissDialog(dialog: Dialog, view: View) = dialog.dismiss()

    /** 应用与系统一致的背景色 + 文字颜色 */
    private fun applyIosTheme(view: View, activity: Activity) {
        // Only UI_MODE_NIGHT_YES counts as dark; an undefined night mode gets the light colours.
        val isDark = (activity.resources.configuration.uiMode and
                Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

        val titleView: TextView = view.findViewById(R.id.ios_dialog_title)
        val msgView: TextView = view.findViewById(R.id.ios_dialog_message)
        val divH: View = view.findViewById(R.id.ios_divider_horizontal)
        // These views may be absent from a layout and are then skipped. Title, message and the
        // horizontal divider must exist, or the non-null assignment throws.
        val divV: View? = view.findViewById(R.id.ios_divider_vertical)
        val btnCancel: TextView? = view.findViewById(R.id.ios_button_cancel)
        val btnConfirm: TextView? = view.findViewById(R.id.ios_button_confirm)
        val btnSingle: TextView? = view.findViewById(R.id.ios_button_single)

        if (isDark) {
            // iOS 深色模式 AlertController 配色
            view.setBackgroundResource(R.drawable.bg_ios_dialog_dark)
            titleView.setTextColor(Color.WHITE)
            msgView.setTextColor(Color.parseColor("#D1D1D6"))
            // ARGB hex: alpha 0x38 is about 22% white, and the light-mode 0x28 is about 16% black.
            divH.setBackgroundColor(Color.parseColor("#38FFFFFF"))
            divV?.setBackgroundColor(Color.parseColor("#38FFFFFF"))
            btnCancel?.setTextColor(Color.parseColor("#0A84FF"))
            // The confirm button carries the destructive action, so it is red rather than blue.
            btnConfirm?.setTextColor(Color.parseColor("#FF453A"))
            btnSingle?.setTextColor(Color.parseColor("#0A84FF"))
        } else {
            // iOS 浅色模式 AlertController 配色
            view.setBackgroundResource(R.drawable.bg_ios_dialog_light)
            titleView.setTextColor(Color.BLACK)
            msgView.setTextColor(Color.parseColor("#4A4A4E"))
            divH.setBackgroundColor(Color.parseColor("#28000000"))
            divV?.setBackgroundColor(Color.parseColor("#28000000"))
            btnCancel?.setTextColor(Color.parseColor("#007AFF"))
            btnConfirm?.setTextColor(Color.parseColor("#FF3B30"))
            btnSingle?.setTextColor(Color.parseColor("#007AFF"))
        }
    }

    /** 退出确认：两个按钮 — "取消" / "退出"（red） */
    fun showExitConfirmation(activity: Activity, onConfirmExit: () -> Unit) {
        // A finishing or destroyed activity has no usable window for a dialog, so nothing is
        // shown.
        if (activity.isFinishing || activity.isDestroyed) return

        val dialog = Dialog(activity)
        // Must run before setContentView, or the request throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_ios_alert, null)
        applyIosTheme(view!!, activity)
        dialog.setContentView(view)
        dialog.window?.apply {
            // A transparent window lets the themed background drawable set the dialog's shape
            // instead of the default frame.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setDimAmount(0.45f)
        }

        val titleView: TextView = view.findViewById(R.id.ios_dialog_title)
        val msgView: TextView = view.findViewById(R.id.ios_dialog_message)
        val twoBtnContainer: View = view.findViewById(R.id.ios_two_buttons_container)
        val singleBtn: View = view.findViewById(R.id.ios_button_single)
        val btnCancel: TextView = view.findViewById(R.id.ios_button_cancel)
        val btnConfirm: TextView = view.findViewById(R.id.ios_button_confirm)

        titleView.setText(R.string.ios_dialog_exit_title)
        msgView.setText(R.string.ios_dialog_exit_message)
        // The shared layout holds both button rows; only the two-button row is shown here.
        twoBtnContainer.visibility = View.VISIBLE
        singleBtn.visibility = View.GONE
        btnCancel.setText(R.string.ios_dialog_cancel)
        btnConfirm.setText(R.string.ios_dialog_exit)

        btnCancel.setOnClickListener { dialog.dismiss() }
        btnConfirm.setOnClickListener {
            // Dismiss first so the dialog is closed even if the callback finishes the activity.
            dialog.dismiss()
            onConfirmExit()
        }

        // iOS 风格入场动画：缩放 + 淡入
        view.scaleX = 0.88f
        view.scaleY = 0.88f
        view.alpha = 0f
        dialog.show()
        view.animate()
            .scaleX(1f).scaleY(1f).alpha(1f)
            .setDuration(220)
            .setInterpolator(android.view.animation.OvershootInterpolator(1.1f))
            .start()
    }

    /** 无网络：单个按钮 "重试" — 但不 dismiss dialog，只执行 retry */
    fun showNoInternet(activity: Activity, onRetry: () -> Unit): Dialog? {
        // Returns null when nothing is shown. Otherwise the caller owns the dialog and must
        // dismiss it, because retry leaves it open and it cannot be cancelled.
        if (activity.isFinishing || activity.isDestroyed) return null

        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_ios_alert, null)
        applyIosTheme(view!!, activity)
        dialog.setContentView(view)
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setDimAmount(0.45f)
        }

        val titleView: TextView = view.findViewById(R.id.ios_dialog_title)
        val msgView: TextView = view.findViewById(R.id.ios_dialog_message)
        val twoBtnContainer: View = view.findViewById(R.id.ios_two_buttons_container)
        val singleBtn: TextView = view.findViewById(R.id.ios_button_single)

        titleView.setText(R.string.ios_dialog_no_internet_title)
        msgView.setText(R.string.ios_dialog_no_internet_message)
        twoBtnContainer.visibility = View.GONE
        singleBtn.visibility = View.VISIBLE
        singleBtn.setText(R.string.ios_dialog_retry)

        singleBtn.setOnClickListener {
            onRetry()
            // 不 dismiss dialog
        }

        // 不可取消（点外面/返回键不关闭）
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        // 入场动画
        view.scaleX = 0.88f
        view.scaleY = 0.88f
        view.alpha = 0f
        dialog.show()
        view.animate()
            .scaleX(1f).scaleY(1f).alpha(1f)
            .setDuration(220)
            .setInterpolator(android.view.animation.OvershootInterpolator(1.1f))
            .start()
        return dialog
    }

}
