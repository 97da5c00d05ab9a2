/*
 * This is the shared harness for the tests. launch builds and fully sets up MainActivity under
 * Robolectric and records its controller, so tearDown can destroy every activity a test started.
 * Before that, tearDown clears Shizuku's binder so a connection from ShizukuStandIn does not carry
 * over into the next test. The extension properties reach through the WebView shadow for the
 * bridge, the last JavaScript it evaluated and the local page URL. http is a plain
 * HttpURLConnection client that returns the status and the raw body.
 */
package ai.eva.mobile

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import rikka.shizuku.Shizuku

/** 各测试共用：像手机那样启动 MainActivity，测试后收回 Shizuku 的 binder 并销毁页面。 */
@RunWith(RobolectricTestRunner::class)
abstract class EvaTest {
    val controllers = mutableListOf<ActivityController<MainActivity>>()

    fun launch(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { controllers += it }.get()

    /**
     * This runs the tasks queued on Robolectric's main looper, so callbacks posted there take
     * effect before the test asserts.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @After
    fun tearDown() {
        // A null binder is also how ShizukuTest simulates the Shizuku service going away.
        Shizuku.onBinderReceived(null, "ai.eva.mobile")
        controllers.forEach { it.destroy() }
    }
}

val MainActivity.web get() = shadowOf(this).contentView as WebView
val MainActivity.bridge get() = shadowOf(web).getJavascriptInterface("EvaNative") as EvaBridge
val MainActivity.lastJs: String? get() = shadowOf(web).lastEvaluatedJavascript

/** 像 WebView 那样报告页面加载完成。 */
fun MainActivity.pageFinished() = shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)

/** 本机界面服务上 [path] 的地址。 */
fun MainActivity.url(path: String) = shadowOf(web).lastLoadedUrl.replace("/m/", path)

class Reply(val conn: HttpURLConnection, val body: ByteArray) {
    val code get() = conn.responseCode
    val text get() = String(body)
}

fun http(url: String, method: String = "GET", body: String? = null): Reply {
    val conn = URL(url).openConnection() as HttpURLConnection
    conn.requestMethod = method
    if (body != null) {
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use { it.write(body.toByteArray()) }
    }
    // For a status of 400 or above, HttpURLConnection throws from inputStream, so the error stream
    // is read instead. When that stream is null, the body is an empty array.
    val stream = if (conn.responseCode >= 400) conn.errorStream else conn.inputStream
    return Reply(conn, stream?.use { it.readBytes() } ?: ByteArray(0))
}
