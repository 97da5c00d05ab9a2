package ai.eva.mobile

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import rikka.shizuku.Shizuku

class ShizukuTest : EvaTest() {

    @Test
    fun connectsAndTellsThePage() {
        val activity = launch()
        assertEquals("未运行", ShizukuShell.label())
        ShizukuStandIn().handTo(activity)
        idle()
        assertEquals("未授权", ShizukuShell.label())
        assertTrue(activity.lastJs!!.contains("window.__evaShizuku({\"label\":\"未授权\",\"granted\":false})"))

        activity.bridge.shizukuRequest()
        idle()
        assertEquals("shell", ShizukuShell.label())
        assertEquals("已接入 Shizuku（shell）", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.lastJs!!.contains("{\"label\":\"shell\",\"granted\":true}"))

        Shizuku.onBinderReceived(null, activity.packageName)
        idle()
        assertEquals("未运行", ShizukuShell.label())
        assertTrue(activity.lastJs!!.contains("\"未运行\""))
    }

    @Test
    fun runsShellCommands() {
        val activity = launch()
        ShizukuStandIn().handTo(activity)
        val marker = File(activity.cacheDir, "ran")
        // Before permission is granted, exec must refuse without running anything; the marker file
        // proves touch never ran.
        val refused = JSONObject(activity.bridge.shell("touch ${marker.path}", 5000))
        assertTrue(refused.getString("stderr").contains("Shizuku 未就绪（未授权）"))
        assertFalse(marker.exists())

        activity.bridge.shizukuRequest()
        idle()
        val r = JSONObject(activity.bridge.shell("echo out; echo err >&2; exit 3", 5000))
        assertEquals(3, r.getInt("code"))
        assertEquals("out\n", r.getString("stdout"))
        assertEquals("err\n", r.getString("stderr"))
        assertFalse(r.getBoolean("ok"))
        assertFalse(r.getBoolean("timedOut"))

        val start = System.currentTimeMillis()
        // With a 300 ms timeout, sleep 5 must report timedOut. The call must also return in under
        // 4 s, so exec does not wait for the process to finish.
        assertTrue(JSONObject(activity.bridge.shell("sleep 5", 300)).getBoolean("timedOut"))
        assertTrue(System.currentTimeMillis() - start < 4000)
    }

    @Test
    fun screenshotIsServedUnderShot() {
        val activity = launch()
        ShizukuStandIn().handTo(activity)
        activity.bridge.shizukuRequest()
        idle()
        val shot = JSONObject(activity.bridge.screenshot())
        assertTrue(shot.getBoolean("ok"))
        val png = http(activity.url(shot.getString("url")))
        assertEquals("image/png", png.conn.contentType)
        // Comparing with stubs/bin/screen.png checks that the base64 pipe in screenshot and the
        // decode on the app side lose no bytes.
        assertArrayEquals(File("stubs/bin/screen.png").readBytes(), png.body)
    }
}
