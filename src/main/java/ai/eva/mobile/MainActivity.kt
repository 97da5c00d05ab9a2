package ai.eva.mobile

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.speech.RecognizerIntent
import android.util.Base64
import android.util.Log
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlin.text.Charsets
import rikka.shizuku.Shizuku

/**
 * 前台入口。用一个 WebView 加载本地界面服务提供的前端，
 * 前端通过 `EvaNative` 原生通道调用原生能力。
 */
class MainActivity : Activity() {

    companion object {
        /**
         * Request code passed to requestPermissions in askNotificationPermission.
         */
        const val REQ_NOTIFY = 3311
        const val REQ_LOCATION = 3312

        /** 当前存活的实例，销毁时清空。 */
        @Volatile
        var instance: MainActivity? = null
            /**
             * Only this class writes it: set in onCreate, and cleared in onDestroy only while it
             * still refers to the same activity.
             */
            private set

        const val EVAL_TAG = "EvaEval"
    }

    private lateinit var web: WebView
    private lateinit var bridge: EvaBridge
    private lateinit var server: AssetServer

    /** 待执行的 eval 脚本：可能来自 onCreate 的 intent（冷启动），也可能来自 onNewIntent（热启动复用） */
    private var pendingEval: String? = null

    /**
     * Ignores results for other request codes; bridge must already be initialized when this fires,
     * which onCreate guarantees by registering it last.
     */
    private val permissionListener = Shizuku.OnRequestPermissionResultListener { requestCode, grantResult ->
        if (requestCode != ShizukuShell.PERM_REQUEST) return@OnRequestPermissionResultListener
        Log.i("EvaNative", "Shizuku 授权结果: $grantResult")
        bridge.notifyShizukuChanged()
        if (grantResult == PackageManager.PERMISSION_GRANTED) {
            bridge.toast("已接入 Shizuku（${ShizukuShell.label()}）")
        }
    }

    private val binderAliveListener = Shizuku.OnBinderReceivedListener {
        Log.i("EvaNative", "Shizuku 服务已连接")
        bridge.notifyShizukuChanged()
    }
    private val binderDeadListener = Shizuku.OnBinderDeadListener {
        Log.i("EvaNative", "Shizuku 服务已断开")
        bridge.notifyShizukuChanged()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        // 冷启动可能带 eval extra；热启动 onNewIntent 处理
        pendingEval = decodeEval(intent)

        // The server is created before the bridge because the bridge takes it as a constructor
        // argument; start() returns the port used for every local URL below.
        server = AssetServer(this)
        bridge = EvaBridge(this, server)
        val port = server.start()
        Log.i("EvaNative", "界面服务已启动 → http://127.0.0.1:$port/")

        // 把 bridge 登记到进程内单例，供其它组件取用
        EvaBridgeHolder.bridge = bridge

        // ---- WebView：Eva 的 UI 容器 ----
        web = buildWebView(port)
        setContentView(web)
        web.loadUrl("http://127.0.0.1:$port/m/")

        // 注册 Shizuku 权限/连接回调，授权结果回来后动态刷新前端状态
        try {
            Shizuku.addRequestPermissionResultListener(permissionListener)
            // The sticky variant may call binderAliveListener at once if the binder is already
            // received, so bridge has to be set before this line.
            Shizuku.addBinderReceivedListenerSticky(binderAliveListener)
            Shizuku.addBinderDeadListener(binderDeadListener)
        } catch (t: Throwable) {
            Log.w("EvaNative", "注册 Shizuku 监听失败: ${t.message}")
        }

        // Android 13 起通知需要显式授权
        askNotificationPermission()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun buildWebView(port: Int): WebView {
        val wv = WebView(this)
        wv.setBackgroundColor(Color.parseColor("#FF080B0F"))
        wv.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        )
        wv.settings.apply {
            // 前端是本地静态页 + 原生通道，开启 JS + DOM 存储；不允许外部内容
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            mediaPlaybackRequiresUserGesture = false
            // 不使用缓存，每次都从本地界面服务取资源
            cacheMode = WebSettings.LOAD_NO_CACHE
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            useWideViewPort = false
            loadWithOverviewMode = false
            userAgentString = "$userAgentString EvaAndroid/1.2.0"
        }
        // Requires bridge to be initialized; buildWebView is called after the assignment in
        // onCreate, otherwise the lateinit access would throw.
        wv.addJavascriptInterface(bridge, "EvaNative")
        wv.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // 只放行本地界面服务；任何外链都拦截并交给系统外部启动
                val url = request.url.toString()
                if (url.startsWith("http://127.0.0.1:") || url.startsWith("http://localhost:")) {
                    return false
                }
                // If no app can open the link, the exception is swallowed; returning true means
                // the WebView never loads the URL either way.
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, request.url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                Log.i("EvaNative", "页面已加载: $url")
                // Fires on every page load, but runPendingEval consumes pendingEval, so a given
                // script runs at most once.
                runPendingEval()
            }
        }
        wv.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(m: ConsoleMessage): Boolean {
                // 把页面 console 转发到 logcat，排障友好
                Log.i("EvaWeb", "${m.message()} @${m.lineNumber()} ${m.sourceId()}")
                // Returning true suppresses the WebView's own console logging, so messages appear
                // only under the EvaWeb tag.
                return true
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                // 仅放行本地地址来源的权限请求
                val origin = request.origin?.toString().orEmpty()
                // Unlike the navigation check, these prefixes carry no trailing colon, so an
                // origin without an explicit port also matches.
                if (origin.startsWith("http://127.0.0.1") || origin.startsWith("http://localhost")) {
                    // Grants every requested resource (for example microphone) at once, posted to
                    // the UI thread.
                    runOnUiThread { request.grant(request.resources) }
                } else {
                    request.deny()
                }
            }
        }
        return wv
    }

    private fun askNotificationPermission() {
        // Below API 33 the notification permission is not a runtime permission, so nothing is
        // requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        if (granted) return
        runCatching { requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIFY) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 5217：选择文件的结果
        if (requestCode == 5217) {
            val uri = if (resultCode == Activity.RESULT_OK) data?.data else null
            bridge.onFilePicked(uri)
        }
        // 5218：语音识别的结果
        if (requestCode == 5218) {
            // Takes only the first recognition candidate; a cancelled or failed result passes null
            // to the bridge.
            val text = if (resultCode == Activity.RESULT_OK && data != null) {
                data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
            } else null
            bridge.onSpeechResult(text)
        }
    }

    @Deprecated("Android 13 起推荐 OnBackInvokedCallback，这里保持兼容并继续工作")
    override fun onBackPressed() {
        // 交给前端处理返回键，前端未处理时结束页面
        web.evaluateJavascript("(window.__evaBack && window.__evaBack()) ? 'handled' : 'pass'") { res ->
            if (res?.contains("handled") != true) finish()
        }
    }

    /** 从 intent 解码 Base64 提交的 JS 片段；解不了、或不是可调试的安装（别的应用也能带 extra 调起本页）则返回 null */
    private fun decodeEval(intent: Intent?): String? {
        // Non-debuggable installs always get null, so the eval path is inert there.
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE == 0) return null
        val encoded = intent?.getStringExtra("eval") ?: return null
        // Malformed Base64 throws inside runCatching and becomes null instead of crashing.
        return runCatching { String(Base64.decode(encoded, Base64.DEFAULT), Charsets.UTF_8) }.getOrNull()
    }

    /** 复用实例被再次调起时，取出新的 eval 并立即尝试执行 */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent() in step with the latest launch.
        setIntent(intent)
        val s = decodeEval(intent)
        if (s != null) {
            pendingEval = s
            runPendingEval()
        }
    }

    /** 在 WebView 中执行一段脚本，出错时忽略。 */
    fun runJs(script: String) {
        runCatching { web.evaluateJavascript(script, null) }
    }

    /**
     * 真正执行一段 eval 片段（async 包装，把结果通过 EvaNative.evalResult 回传）。
     * 在页面加载完成后调用。
     */
    private fun runPendingEval() {
        // Cleared before running so a later onPageFinished does not execute the same script again.
        val script = pendingEval ?: return
        pendingEval = null
        // 包一层 IIFE，捕获同步/异步错误统一返回字符串
        val wrapped = """
            (function () {
              var done = false;
              var send = function (v) {
                if (done) return;
                done = true;
                try { EvaNative.evalResult(JSON.stringify(v === undefined ? null : v)); } catch (e) { }
              };
              try {
                Promise.resolve((async () => { $script })()).then(send, function (e) {
                  send('ERR: ' + ((e && e.message) || e));
                });
              } catch (e) {
                send('ERR: ' + ((e && e.message) || e));
              }
              return 'started';
            })()
        """.trimIndent()
        web.evaluateJavascript(wrapped, null)
    }

    override fun onDestroy() {
        // Each teardown step is wrapped separately so one failure does not skip the rest.
        runCatching {
            Shizuku.removeRequestPermissionResultListener(permissionListener)
            Shizuku.removeBinderReceivedListener(binderAliveListener)
            Shizuku.removeBinderDeadListener(binderDeadListener)
        }
        runCatching { web.removeJavascriptInterface("EvaNative") }
        runCatching { web.destroy() }
        server.stop()
        // Clears the holder only if it still holds this activity's bridge, so a bridge registered
        // by a newer activity is left in place.
        if (EvaBridgeHolder.bridge === bridge) EvaBridgeHolder.bridge = null
        if (instance === this) instance = null
        super.onDestroy()
    }
}
