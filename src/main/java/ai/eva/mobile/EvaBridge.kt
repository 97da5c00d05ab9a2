package ai.eva.mobile

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.speech.RecognizerIntent
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.widget.Toast
import java.io.File
import org.json.JSONObject

/**
 * 原生通道：[MainActivity] 以 `EvaNative` 之名把它注册进 WebView。
 *
 * 带 @JavascriptInterface 的方法给页面调用，跑在 WebView 的后台线程，
 * 碰视图、起 Activity 的事都转到 UI 线程。推给页面的事件走 [MainActivity.runJs]，
 * 页面定义了对应的 `window.__eva…` 函数才调用。
 */
class EvaBridge(private val activity: MainActivity, private val server: AssetServer) {

    /** eval 片段的结果（JSON），记到 logcat：`adb logcat -s EvaEval`。 */
    @JavascriptInterface
    fun evalResult(json: String) {
        Log.i(MainActivity.EVAL_TAG, json)
    }

    /** 在 UI 线程弹一条短提示。 */
    fun toast(text: String) {
        activity.runOnUiThread { Toast.makeText(activity, text, Toast.LENGTH_SHORT).show() }
    }

    /** 把 Shizuku 的最新状态推给页面：window.__evaShizuku(状态)。 */
    fun notifyShizukuChanged() = push("__evaShizuku", shizukuStatus())

    /** Shizuku 状态：{label, granted}。 */
    @JavascriptInterface
    fun shizukuStatus(): String =
        JSONObject().put("label", ShizukuShell.label()).put("granted", ShizukuShell.granted()).toString()

    /** 向 Shizuku 申请授权；结果由 MainActivity 的授权回调接住。 */
    @JavascriptInterface
    fun shizukuRequest() = ShizukuShell.requestPermission()

    /** 经 Shizuku 执行 shell 命令：{ok, code, stdout, stderr, timedOut}。 */
    @JavascriptInterface
    fun shell(command: String, timeoutMs: Long): String {
        val r = ShizukuShell.exec(command, timeoutMs)
        return JSONObject().put("ok", r.ok).put("code", r.code).put("stdout", r.stdout)
            .put("stderr", r.stderr).put("timedOut", r.timedOut).toString()
    }

    /**
     * 经 Shizuku 截屏（stdout 只收文本，所以转成 Base64），存进截图缓存目录：
     * {ok:true, url:"/__shot/<名>.png"}，失败时 {ok:false, error}。
     */
    @JavascriptInterface
    fun screenshot(): String {
        val r = ShizukuShell.exec("screencap -p | base64")
        if (!r.ok) {
            val error = r.stderr.ifBlank { "截图失败（退出码 ${r.code}）" }
            return JSONObject().put("ok", false).put("error", error).toString()
        }
        val name = "shot_${System.currentTimeMillis()}.png"
        File(server.shotDir(), name).writeBytes(Base64.decode(r.stdout, Base64.DEFAULT))
        return JSONObject().put("ok", true).put("url", "/__shot/$name").toString()
    }

    /** /__proxy 核对的口令。 */
    @JavascriptInterface
    fun proxyToken(): String = server.token

    /** 打开系统的文件选择器，结果经 onActivityResult(5217) 回到 [onFilePicked]。 */
    @JavascriptInterface
    fun pickFile(mime: String?) {
        val intent = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType(if (mime.isNullOrEmpty()) "*/*" else mime)
        activity.runOnUiThread { activity.startActivityForResult(intent, 5217) }
    }

    /** 选中的文件推给页面：window.__evaFile({name, size, base64})；取消或读不了时为 null。 */
    fun onFilePicked(uri: Uri?) {
        val file = uri?.let { runCatching { readFile(it) }.getOrNull() }
        push("__evaFile", file?.toString() ?: "null")
    }

    private fun readFile(uri: Uri): JSONObject {
        val resolver = activity.contentResolver
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment
        val bytes = resolver.openInputStream(uri)!!.use { it.readBytes() }
        return JSONObject().put("name", name).put("size", bytes.size)
            .put("base64", Base64.encodeToString(bytes, Base64.NO_WRAP))
    }

    /** 启动系统语音识别，结果经 onActivityResult(5218) 回到 [onSpeechResult]。 */
    @JavascriptInterface
    fun startSpeech() = activity.runOnUiThread {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        try {
            activity.startActivityForResult(intent, 5218)
        } catch (_: ActivityNotFoundException) {
            onSpeechResult(null) // 没装语音识别
        }
    }

    /** 识别到的文字推给页面：window.__evaSpeech(文字)；没听到或取消时为 null。 */
    fun onSpeechResult(text: String?) = push("__evaSpeech", text?.let(JSONObject::quote) ?: "null")

    /** 页面定义了 window.<fn> 时，在 UI 线程把 JSON 值 [json] 交给它。 */
    private fun push(fn: String, json: String) {
        activity.runOnUiThread { activity.runJs("window.$fn && window.$fn($json)") }
    }
}
