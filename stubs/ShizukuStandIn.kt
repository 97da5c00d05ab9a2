/*
 * This stands in for the Shizuku server so ShizukuShell can run on a desktop JVM. handTo delivers
 * the binder through the app's provider, attachApplication reports the current grant, and
 * requestPermission flips the grant and calls back the attached app. Unlike the real service,
 * newProcess runs the command as the test's own user, whatever uid reports.
 */
package ai.eva.mobile

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import moe.shizuku.api.BinderContainer
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import moe.shizuku.server.IShizukuServiceConnection
import rikka.shizuku.ShizukuApiConstants.BIND_APPLICATION_PERMISSION_GRANTED
import rikka.shizuku.ShizukuApiConstants.BIND_APPLICATION_SERVER_PATCH_VERSION
import rikka.shizuku.ShizukuApiConstants.BIND_APPLICATION_SERVER_SECONTEXT
import rikka.shizuku.ShizukuApiConstants.BIND_APPLICATION_SERVER_UID
import rikka.shizuku.ShizukuApiConstants.BIND_APPLICATION_SERVER_VERSION
import rikka.shizuku.ShizukuApiConstants.BIND_APPLICATION_SHOULD_SHOW_REQUEST_PERMISSION_RATIONALE
import rikka.shizuku.ShizukuApiConstants.REQUEST_PERMISSION_REPLY_ALLOWED
import rikka.shizuku.ShizukuApiConstants.SERVER_PATCH_VERSION
import rikka.shizuku.ShizukuApiConstants.SERVER_VERSION
import rikka.shizuku.ShizukuProvider

/**
 * 替身：代替 Shizuku 服务应用（手机上以 shell 或 root 身份运行的特权应用，这里跑不了）。
 *
 * 按 Shizuku 客户端库的接口应答：版本 13、uid 2000（shell，传 0 即 root）；
 * requestPermission 就像用户点了「允许」；newProcess 在本机真的起进程，
 * 标准输出、标准错误经两个命名管道（mkfifo）流回。所起命令的 PATH 以 stubs/bin 打头，
 * 那里的 screencap 代替手机截屏。ShizukuShell 用不到的成员一律抛 UnsupportedOperationException。
 */
class ShizukuStandIn(private val uid: Int = 2000) : IShizukuService.Stub() {

    @Volatile private var granted = false
    private var app: IShizukuApplication? = null

    /** 像 Shizuku 应用那样，经应用的 ShizukuProvider 把 binder 交过去。 */
    fun handTo(context: Context) {
        val extras = Bundle()
        extras.putParcelable("moe.shizuku.privileged.api.intent.extra.BINDER", BinderContainer(this))
        val uri = Uri.parse("content://${context.packageName}.shizuku")
        context.contentResolver.call(uri, ShizukuProvider.METHOD_SEND_BINDER, null, extras)
    }

    override fun getVersion() = SERVER_VERSION
    override fun getUid() = uid
    override fun getSELinuxContext() = if (uid == 0) "u:r:su:s0" else "u:r:shell:s0"
    override fun checkSelfPermission() = granted
    override fun shouldShowRequestPermissionRationale() = false

    override fun attachApplication(application: IShizukuApplication, args: Bundle?) {
        app = application
        val reply = Bundle()
        reply.putInt(BIND_APPLICATION_SERVER_UID, uid)
        reply.putInt(BIND_APPLICATION_SERVER_VERSION, SERVER_VERSION)
        reply.putInt(BIND_APPLICATION_SERVER_PATCH_VERSION, SERVER_PATCH_VERSION)
        reply.putString(BIND_APPLICATION_SERVER_SECONTEXT, getSELinuxContext())
        reply.putBoolean(BIND_APPLICATION_PERMISSION_GRANTED, granted)
        reply.putBoolean(BIND_APPLICATION_SHOULD_SHOW_REQUEST_PERMISSION_RATIONALE, false)
        application.bindApplication(reply)
    }

    override fun requestPermission(requestCode: Int) {
        granted = true
        val reply = Bundle()
        reply.putBoolean(REQUEST_PERMISSION_REPLY_ALLOWED, true)
        app?.dispatchRequestPermissionResult(requestCode, reply)
    }

    override fun newProcess(cmd: Array<String>, env: Array<String>?, dir: String?): IRemoteProcess {
        val fifos = Files.createTempDirectory("shizuku").toFile()
        val out = File(fifos, "out")
        val err = File(fifos, "err")
        ProcessBuilder("mkfifo", out.path, err.path).start().waitFor()
        // 子进程先打开 out、再打开 err 来写，这边按同样的次序打开来读
        val wrapper = "o=\$1 e=\$2; shift 2; exec \"\$@\" >\"\$o\" 2>\"\$e\""
        val builder = ProcessBuilder(listOf("sh", "-c", wrapper, "sh", out.path, err.path) + cmd)
        builder.environment()["PATH"] = File("stubs/bin").absolutePath + File.pathSeparator + System.getenv("PATH")
        env?.forEach { builder.environment()[it.substringBefore('=')] = it.substringAfter('=') }
        dir?.let { builder.directory(File(it)) }
        val process = builder.start()
        val stdout = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY)
        val stderr = ParcelFileDescriptor.open(err, ParcelFileDescriptor.MODE_READ_ONLY)
        fifos.deleteRecursively()
        return RemoteProcess(process, stdout, stderr)
    }

    private class RemoteProcess(
        private val process: Process,
        private val stdout: ParcelFileDescriptor,
        private val stderr: ParcelFileDescriptor,
    ) : IRemoteProcess.Stub() {
        /**
         * Unlike a real Shizuku remote process, which gives a writable stdin pipe, this one offers
         * no standard input.
         */
        override fun getOutputStream(): ParcelFileDescriptor = throw UnsupportedOperationException()
        override fun getInputStream() = stdout
        override fun getErrorStream() = stderr
        override fun waitFor() = process.waitFor()
        override fun exitValue() = process.exitValue()
        override fun alive() = process.isAlive
        override fun waitForTimeout(timeout: Long, unit: String) = process.waitFor(timeout, TimeUnit.valueOf(unit))

        /** 连同子孙进程一起结束，免得留下的进程占着管道。 */
        override fun destroy() {
            process.descendants().forEach { it.destroyForcibly() }
            process.destroyForcibly()
        }
    }

    override fun checkPermission(permission: String?): Int = throw UnsupportedOperationException()
    override fun getSystemProperty(name: String?, defaultValue: String?): String = throw UnsupportedOperationException()
    override fun setSystemProperty(name: String?, value: String?) = throw UnsupportedOperationException()
    override fun addUserService(conn: IShizukuServiceConnection?, args: Bundle?): Int = throw UnsupportedOperationException()
    override fun removeUserService(conn: IShizukuServiceConnection?, args: Bundle?): Int = throw UnsupportedOperationException()
    override fun exit() = throw UnsupportedOperationException()
    override fun attachUserService(binder: android.os.IBinder?, options: Bundle?) = throw UnsupportedOperationException()
    override fun dispatchPackageChanged(intent: android.content.Intent?) = throw UnsupportedOperationException()
    override fun isHidden(uid: Int): Boolean = throw UnsupportedOperationException()
    override fun dispatchPermissionConfirmationResult(requestUid: Int, requestPid: Int, requestCode: Int, data: Bundle?) =
        throw UnsupportedOperationException()
    override fun getFlagsForUid(uid: Int, mask: Int): Int = throw UnsupportedOperationException()
    override fun updateFlagsForUid(uid: Int, mask: Int, value: Int) = throw UnsupportedOperationException()
}
