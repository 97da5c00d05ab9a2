/*
 * These tests cover MainActivity's lifecycle and its hooks into the page. They check that the
 * local server starts and stops with the activity and that the notification permission prompt
 * appears only when needed. They check Base64 eval scripts from the launch intent or a new intent,
 * and that file and speech results flow back through EvaBridge to window.__evaFile and
 * window.__evaSpeech. They also cover the back key and which links and WebView permission requests
 * stay inside the app. Everything is observed through Robolectric shadows: started activities,
 * fed-back activity results and the last JavaScript the WebView evaluated.
 */
package ai.eva.mobile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.speech.RecognizerIntent
import android.util.Base64
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import java.io.File
import java.net.ConnectException
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class MainActivityTest : EvaTest() {

    private fun evalIntent(extra: String) =
        Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("eval", extra)

    private fun base64(script: String) = Base64.encodeToString(script.toByteArray(), Base64.NO_WRAP)

    @Test
    fun startsServesThePageAndStopsOnDestroy() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val url = shadowOf(activity.web).lastLoadedUrl
        val port = Regex("http://127\\.0\\.0\\.1:(\\d+)/m/").matchEntire(url)!!.groupValues[1].toInt()
        assertSame(EvaBridgeHolder.bridge, activity.bridge)
        assertSame(activity, MainActivity.instance)
        val page = http(url)
        assertEquals(200, page.code)
        assertEquals("text/html; charset=utf-8", page.conn.contentType)
        assertTrue(page.text.contains("EvaNative"))

        controller.destroy()
        assertNull(MainActivity.instance)
        // After destroy, connecting to the same port must be refused, meaning the server no longer
        // listens.
        assertTrue(runCatching { Socket("127.0.0.1", port).close() }.exceptionOrNull() is ConnectException)
    }

    @Test
    fun asksForNotificationsOnlyWhenNotGranted() {
        val asked = shadowOf(launch()).lastRequestedPermission
        // The first launch must request only POST_NOTIFICATIONS, using REQ_NOTIFY. Once the
        // permission is granted at application level, a later launch must request nothing.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        assertEquals(MainActivity.REQ_NOTIFY, asked.requestCode)

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertNull(shadowOf(launch()).lastRequestedPermission)
    }

    @Test
    fun evalRunsOnceThePageHasLoaded() {
        // The launch intent and a later newIntent are both checked, so neither path may run a
        // script while the app is not debuggable.
        val release = launch(evalIntent(base64("return 6 * 7"))) // 发布包：别的应用带来的脚本不执行
        release.pageFinished()
        controllers.last().newIntent(evalIntent(base64("return 'again'")))
        assertNull(release.lastJs)

        // This changes the shared application info, so every later launch in this test counts as
        // debuggable.
        RuntimeEnvironment.getApplication().applicationInfo.apply { flags = flags or ApplicationInfo.FLAG_DEBUGGABLE }
        val activity = launch(evalIntent(base64("return 6 * 7")))
        // The script is held until onPageFinished. It is then wrapped as the body of an async
        // arrow function, which is why a bare return statement is valid.
        assertNull(activity.lastJs)
        activity.pageFinished()
        assertTrue(activity.lastJs!!.contains("(async () => { return 6 * 7 })()"))

        // Once the page has loaded, a new eval intent is expected to run right away instead of
        // waiting.
        controllers.last().newIntent(evalIntent(base64("return 'again'")))
        assertTrue(activity.lastJs!!.contains("return 'again'"))

        activity.bridge.evalResult("42")
        assertEquals("42", ShadowLog.getLogsForTag(MainActivity.EVAL_TAG).last().msg)

        // The decode failure must be swallowed: setup and page load complete, and no script is
        // evaluated.
        val broken = launch(evalIntent("A")) // 不是完整的 Base64
        broken.pageFinished()
        assertNull(broken.lastJs)
    }

    @Test
    fun pickedFileReachesThePage() {
        val activity = launch()
        activity.bridge.pickFile("text/plain")
        // The test runs on the main thread, so runOnUiThread in pickFile runs at once and the
        // started intent is already recorded.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        assertEquals("text/plain", started.intent.type)
        assertEquals(5217, started.requestCode)

        val file = File(activity.cacheDir, "note.txt").apply { writeText("你好") }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The size is counted in UTF-8 bytes, so 你好 gives 6, and the content arrives as unwrapped
        // Base64.
        val size = "你好".toByteArray().size
        val b64 = Base64.encodeToString("你好".toByteArray(), Base64.NO_WRAP)
        assertTrue(activity.lastJs!!.contains("""{"name":"note.txt","size":$size,"base64":"$b64"}"""))

        // A cancelled pick with no data gives a null Uri, and the page receives null.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        assertEquals("window.__evaFile && window.__evaFile(null)", activity.lastJs)
    }

    @Test
    fun speechReachesThePage() {
        val activity = launch()
        activity.bridge.startSpeech()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.action)
        assertEquals(5218, started.requestCode)

        // The recognizer returns a list, and only its first entry reaches the page, quoted as a
        // JSON string.
        val heard = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("打开设置", "打开"))
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, heard)
        assertEquals("window.__evaSpeech && window.__evaSpeech(\"打开设置\")", activity.lastJs)

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        assertEquals("window.__evaSpeech && window.__evaSpeech(null)", activity.lastJs)
    }

    @Test
    fun backKeyAsksThePageFirst() {
        // onBackPressed asks the page through evaluateJavascript, and the callback gets the result
        // JSON-encoded, hence the embedded quotes. "handled" must keep the activity open, and
        // "pass" must finish it.
        for ((answer, finishes) in listOf("\"handled\"" to false, "\"pass\"" to true)) {
            val activity = launch()
            @Suppress("DEPRECATION") activity.onBackPressed()
            shadowOf(activity.web).lastEvaluatedJavascriptCallback.onReceiveValue(answer)
            assertEquals(finishes, activity.isFinishing)
        }
    }

    @Test
    fun onlyLocalLinksAndPermissionsStayInTheApp() {
        val activity = launch()
        // Activities started during launch are cleared, so the later checks only see what
        // shouldOverrideUrlLoading starts.
        shadowOf(activity).clearNextStartedActivities()
        val client = shadowOf(activity.web).webViewClient
        fun request(url: String) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // A URL on the local server, fragment included, returns false so the WebView loads it
        // itself. Any other URL returns true and is sent to the system as ACTION_VIEW.
        assertFalse(client.shouldOverrideUrlLoading(activity.web, request(activity.url("/m/#a"))))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(client.shouldOverrideUrlLoading(activity.web, request("https://example.org/x")))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.org/x", opened.dataString)

        val chrome = shadowOf(activity.web).webChromeClient
        for ((origin, granted) in listOf(activity.url("/") to true, "https://example.org/" to false)) {
            // answer stays null if neither grant nor deny is called, which fails the assert. The
            // local origin must be granted and the outside origin denied.
            var answer: Boolean? = null
            chrome.onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin() = Uri.parse(origin)
                override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
                override fun grant(resources: Array<String>) { answer = true }
                override fun deny() { answer = false }
            })
            assertEquals(granted, answer)
        }
    }
}
