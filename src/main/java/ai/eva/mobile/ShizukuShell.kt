/*
 * Runs shell commands through Shizuku's remote process API and returns their output without
 * throwing. The binder, permission and uid queries gate every entry point. exec checks permission,
 * calls the reflected newProcess with sh -c, and starts two daemon threads that copy stdout and
 * stderr into StringBuilders, each guarded by its own lock. It then waits with a timeout,
 * force-kills an unfinished process, joins the readers for a bounded time and returns a Result
 * whose timedOut is the inverse of finished.
 */
package ai.eva.mobile

import android.content.pm.PackageManager
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.TimeUnit

import rikka.shizuku.Shizuku
import rikka.shizuku.ShizukuRemoteProcess

/**
 * Shizuku 取 shell 的底层封装。
 *
 * 以 shell（或 root）身份起进程走的是非公开的静态方法
 * `Shizuku.newProcess(String[] cmd, String[] env, String dir)`，这里通过反射拿到它；
 * 得到的进程若是 ShizukuRemoteProcess，则用其 `waitForTimeout` 等待结束。
 *
 * 未授权或找不到接口时直接短路返回一个报错 Result，不向调用方抛异常。
 */
object ShizukuShell {

    /** requestPermission 的回调 requestCode */
    const val PERM_REQUEST = 4213

    /**
     * ok is true only for a normal exit with code 0; exec's own failures use code -1, so they are
     * never ok.
     */
    data class Result(
        val code: Int,
        val stdout: String,
        val stderr: String,
        val timedOut: Boolean,
    ) { val ok: Boolean get() = !timedOut && code == 0 }

    // --- 可用性/授权查询（全部 try/catch，永不抛）---

    fun binderAlive(): Boolean =
        try { Shizuku.pingBinder() } catch (t: Throwable) { false }

    fun granted(): Boolean =
        try {
            // A pre-v11 server counts as not granted, whatever checkSelfPermission would report.
            binderAlive() && !Shizuku.isPreV11() &&
                Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
        } catch (t: Throwable) { false }

    /**
     * Returns -1 when the binder is dead or the query throws, which makes isRoot false in that
     * case.
     */
    fun uid(): Int = try { if (binderAlive()) Shizuku.getUid() else -1 } catch (t: Throwable) { -1 }

    fun isRoot(): Boolean = uid() == 0

    /**
     * Order matters: a dead binder reports 未运行 before permission is checked, and root or shell is
     * reported only once access is granted.
     */
    fun label(): String = when {
        !binderAlive() -> "未运行"
        !granted() -> "未授权"
        isRoot() -> "root"
        else -> "shell"
    }

    /**
     * Does nothing when the binder is dead; the outcome arrives through Shizuku's permission
     * callback with PERM_REQUEST.
     */
    fun requestPermission() {
        if (!binderAlive()) return
        try { Shizuku.requestPermission(PERM_REQUEST) } catch (_: Throwable) {}
    }

    fun shouldShowRationale(): Boolean =
        try { binderAlive() && Shizuku.shouldShowRequestPermissionRationale() } catch (_: Throwable) { false }

    // --- newProcess 反射（缓存 Method；失败则永久置空）---

    private val newProcessMethod: Method? by lazy {
        try {
            // getDeclaredMethod reaches the non-public static method and isAccessible lets invoke
            // call it; any failure caches null for the object's lifetime.
            Shizuku::class.java.getDeclaredMethod(
                "newProcess",
                Array<String>::class.java,
                Array<String>::class.java,
                String::class.java,
            ).also { it.isAccessible = true }
        } catch (t: Throwable) { null }
    }

    /**
     * Reading newProcessMethod triggers the lazy lookup the first time.
     */
    fun canExec(): Boolean = binderAlive() && granted() && newProcessMethod != null

    /**
     * 在 shell/root 下执行 `sh -c command`，带超时；永不抛异常。
     * @param timeoutMs 等待进程结束的最长毫秒数，超时后强制结束进程
     */
    fun exec(command: String, timeoutMs: Long = 30_000): Result {
        if (!granted()) return Result(-1, "", "Shizuku 未就绪（${label()}）：先在 EVA 里点「接入 Shizuku」完成授权", false)
        val m = newProcessMethod
            ?: return Result(-1, "", "当前 Shizuku 版本的接口与 EVA 不兼容（找不到 newProcess）。请更新 Shizuku 后重试。", false)

        val process: Process = try {
            // The receiver is null because the method is static; null env and dir are passed
            // through.
            val r = m.invoke(null, arrayOf("sh", "-c", command), null, null)
            (r as? Process) ?: return Result(-1, "", "Shizuku 没有返回进程句柄", false)
        } catch (t: Throwable) {
            // Exceptions thrown inside newProcess arrive wrapped in InvocationTargetException, so
            // the inner cause gives the useful message.
            val cause = (t as? InvocationTargetException)?.targetException ?: t
            return Result(-1, "", "启动进程失败：" + (cause.message ?: cause.javaClass.simpleName), false)
        }

        val out = StringBuilder()
        val err = StringBuilder()
        // The readers start before waiting so a full pipe cannot stall the child.
        val outPump = pump(process.inputStream, out)
        val errStream = process.errorStream // ShizukuRemoteProcess 每次取都给一个新流
        val errPump = pump(errStream, err)

        val finished = try {
            if (process is ShizukuRemoteProcess) process.waitForTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            else process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            // Restores the interrupt flag; treating this as unfinished gets the process killed
            // below.
            Thread.currentThread().interrupt()
            false
        } catch (t: Throwable) {
            // 兜底：用 exitValue 轮询替代
            val deadline = System.currentTimeMillis() + timeoutMs
            var done = false
            // Polls exitValue every 50 ms until the deadline; an interrupt during sleep ends the
            // loop with done still false and the interrupt kept.
            while (System.currentTimeMillis() < deadline) {
                try { process.exitValue(); done = true; break } catch (_: Throwable) {}
                try { Thread.sleep(50) } catch (_: InterruptedException) { Thread.currentThread().interrupt(); break }
            }
            done
        }

        if (!finished) {
            try { process.destroyForcibly() } catch (_: Throwable) {}
        }
        // Each join waits at most 1.5 s, so collecting output can add up to 3 s.
        try { outPump.join(1500); errPump.join(1500) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }

        // Example: a timeout gives Result(-1, partial stdout, partial stderr, timedOut = true).
        val code = if (finished) try { process.exitValue() } catch (_: Throwable) { -1 } else -1
        // 后台子进程仍占着输出管道时，结束进程并关掉流，让两个读线程退出
        if (outPump.isAlive || errPump.isAlive) {
            runCatching { process.destroy() }
            runCatching { process.inputStream.close() }
            // Closes the saved errStream, the same stream the reader thread is blocked on.
            runCatching { errStream.close() }
        }
        // Both reads take the sink lock because the reader threads may still be appending.
        return Result(code, synchronized(out) { out.toString() }, synchronized(err) { err.toString() }, !finished)
    }

    private fun pump(stream: InputStream?, sink: StringBuilder): Thread {
        val th = Thread {
            try {
                // A null stream ends the thread at once and leaves its sink empty.
                stream ?: return@Thread
                BufferedReader(InputStreamReader(stream, Charsets.UTF_8), 8192).use { r ->
                    val buf = CharArray(8192)
                    while (true) {
                        val n = r.read(buf)
                        if (n < 0) break
                        // Appends under the sink's lock, which matches the synchronized reads in
                        // exec.
                        synchronized(sink) { sink.append(buf, 0, n) }
                    }
                }
            } catch (_: Throwable) {}
        }
        // The thread is a daemon, so a reader still stuck on a pipe does not keep the process
        // alive.
        th.isDaemon = true
        th.start()
        return th
    }
}
