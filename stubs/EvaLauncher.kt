package ai.eva.mobile

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Looper
import android.webkit.WebView
import java.net.URL
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import rikka.shizuku.Shizuku

/**
 * 替身：代替 Android 的桌面启动器，以及 `adb shell am start -n ai.eva.mobile/.MainActivity --es eval <Base64>`。
 *
 * 在 Robolectric 里建起 MainActivity（给了 -Deva.eval=<Base64 脚本> 就把应用当作可调试的安装，并带上 eval extra），
 * 再像手机上的 Shizuku 应用那样把 [ShizukuStandIn] 的 binder 交给应用，打印应用提供的界面地址，
 * 让主线程 looper 跑 -Deva.seconds 秒（默认 5 秒），期间浏览器或 curl 可访问本机界面服务，然后销毁页面。
 * 只在点名时运行：`mvn -q test -Dtest=EvaLauncher -Deva.seconds=60`。
 */
@RunWith(RobolectricTestRunner::class)
class EvaLauncher {

    @Test
    fun launch() {
        ShadowLog.stream = System.out
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        System.getProperty("eva.eval")?.let {
            // eval 只在可调试的安装上生效：像 adb 装上调试包那样标记应用
            RuntimeEnvironment.getApplication().applicationInfo.apply { flags = flags or ApplicationInfo.FLAG_DEBUGGABLE }
            intent.putExtra("eval", it)
        }
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val activity = controller.get()
        ShizukuStandIn().handTo(activity)
        val web = shadowOf(activity).contentView as WebView
        val url = shadowOf(web).lastLoadedUrl
        println("EVA 已启动 → $url")
        // WebView 取到页面后报告加载完成，待执行的 eval 随即交给它
        URL(url).readBytes()
        shadowOf(web).webViewClient.onPageFinished(web, url)
        shadowOf(web).lastEvaluatedJavascript?.let { println("WebView 收到脚本：\n$it") }
        val end = System.currentTimeMillis() + (System.getProperty("eva.seconds")?.toLong() ?: 5) * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        Shizuku.onBinderReceived(null, activity.packageName)
        controller.destroy()
    }
}
