package com.evdabex.config

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebSettings
import androidx.activity.ComponentActivity
import androidx.activity.viewModels

/**
 * The view model from viewModels() survives configuration changes, but every plain field below,
 * including tabs and file chooser state, starts over when the activity is recreated.
 */
class WebViewActivity : ComponentActivity() {

    // ─── 状态管理 ─────────────────────────────────────────────

    private val vm: WebViewVM by viewModels()

    // Tab 管理器
    private lateinit var tabManager: TabManager
    /**
     * Starts false, so the tab overview is hidden on launch.
     */
    private var isTabsViewVisible = false
    /**
     * Null means no tab has a pending action.
     */
    private var pendingActionTabId: String? = null

    // 投屏服务器
    private var castingServer: SimpleCastingServer? = null

    // File Chooser 变量
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private var cameraPhotoPath: String? = null
    private var actionType: Int = 0


    // ─── 数据结构 ─────────────────────────────────────────────

    data class WebViewSettings(
        val javaScriptEnabled: Boolean = true,
        val domStorageEnabled: Boolean = true,
        val allowFileAccess: Boolean = false,
        val allowContentAccess: Boolean = false,
        val allowUniversalAccessFromFileURLs: Boolean = true,
        val allowFileAccessFromFileURLs: Boolean = true,
        val builtInZoomControls: Boolean = true,
        val displayZoomControls: Boolean = false,
        val useWideViewPort: Boolean = true,
        val loadWithOverviewMode: Boolean = true,
        val cacheMode: Int = WebSettings.LOAD_DEFAULT,
        val mixedContentMode: Int = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE,
        val userAgent: String? = null,
        val textZoom: Int = 100,
        val geolocationEnabled: Boolean = false // 控制地理位置
    )
}
