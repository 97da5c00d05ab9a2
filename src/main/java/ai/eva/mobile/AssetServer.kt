/*
 * Runs a small HTTP server on the phone that serves bundled web files, screenshots from the cache
 * directory, and a token-checked endpoint that forwards requests to http/https addresses. start
 * binds a listening socket and runs an accept loop that hands each connection to its own daemon
 * thread. That thread reads the request with readRequest and routes it by path in handle, either
 * to handleProxy, to shotFile, or to resolve and readAsset, with respond writing the fixed-length
 * replies. The instance holds port, socket and token; start must run before the page can connect,
 * and stop closes the socket, which ends the accept loop.
 */
package ai.eva.mobile

import android.content.Context
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Locale
import org.json.JSONObject

/**
 * AssetServer：手机本机的迷你 HTTP 服务。
 *
 * 它干这几件事：
 *   1. 从 APK 内置的资源里取前端文件，让 WebView 能用 http:// 加载页面。
 *   2. /__proxy：把请求转发到页面传进来的 http/https 地址：
 *        - GET  /__proxy?url=&method=&authorization=
 *        - POST /__proxy  {url, method, body, contentType, authorization}
 *        - 上游响应按块原样透传（含 text/event-stream 的流式响应）；
 *        - 转发失败 → {ok:false, error:string}。
 *   3. /__shot/<名>.png：从截图缓存目录取图。
 *
 * 转发端点要核对启动时随机生成的口令，不对一律 403。
 * 每个连接起一条线程处理。
 */
class AssetServer(private val context: Context) {

    /**
     * Zero means not running. start returns early while this is non-zero, sets it from the bound
     * socket's localPort, and stop puts it back to 0. It is volatile so other threads see the
     * latest value.
     */
    @Volatile var port: Int = 0
        private set

    /** 口令：启动时随机生成，转发端点用它核对请求。 */
    val token: String = run {
        // Builds 32 characters drawn by SecureRandom from a 36-character alphabet. handleProxy
        // compares it with the "token" query parameter.
        val chars = "0123456789abcdefghijklmnopqrstuvwxyz"
        val random = SecureRandom()
        (1..32).map { chars[random.nextInt(chars.length)] }.joinToString("")
    }

    private var socket: ServerSocket? = null
    private var worker: Thread? = null

    /**
     * Does nothing new while already started. It tries ports 8788 to 8791 in order, then port 0,
     * with a backlog of 32, and throws IllegalStateException only if every bind fails.
     */
    fun start(): Int {
        if (port != 0) return port
        // 先试首选端口，都被占用时用 0 让系统分一个空闲端口
        val s = (PREFERRED_PORTS + 0).asList().firstNotNullOfOrNull { p ->
            runCatching { ServerSocket(p, 32, InetAddress.getByName("")) }.getOrNull()
        } ?: throw IllegalStateException("本机界面服务起不来：端口都被占用了")
        socket = s
        port = s.localPort
        // When stop closes the socket, the blocked accept throws and the loop breaks. Each client
        // gets its own daemon thread, so open connections do not keep the process alive.
        worker = Thread {
            while (!s.isClosed) {
                val client = try {
                    s.accept()
                } catch (_: Throwable) {
                    break
                }
                Thread {
                    handle(client)
                }.apply { isDaemon = true }.start()
            }
        }.apply { isDaemon = true; name = "eva-assets"; start() }
        return port
    }

    /**
     * The worker field is not cleared. Resetting port lets a later start bind again.
     */
    fun stop() {
        runCatching { socket?.close() }
        socket = null
        port = 0
    }

    private fun handle(client: Socket) {
        try {
            // A client that stalls for 30 s makes the read throw. The catch below swallows it, and
            // the connection is closed.
            client.soTimeout = 30_000
            // Null when the client closes before sending a request line.
            val req = readRequest(client) ?: return
            if (req.method != "GET" && req.method != "HEAD" && req.method != "POST") {
                respond(client, 405, "text/plain; charset=utf-8", "method not allowed".toByteArray())
                return
            }
            // The query and fragment are removed before decoding. The query is parsed separately
            // from the raw target, so an encoded '?' inside the path stays part of the path.
            val path = URLDecoder.decode(
                req.target.substringBefore('?').substringBefore('#'),
                "UTF-8",
            )
            val query = parseQuery(req.target)
            // This is checked before the POST rejection below, so POST requests can reach
            // handleProxy.
            if (path == "/__proxy" || path == "") {
                handleProxy(client, req, query)
                return
            }
            val shot = shotFile(path)
            if (shot != null) {
                // A file that vanishes or fails to read between the check and the read becomes a
                // 404.
                val bytes = runCatching { shot.readBytes() }.getOrNull()
                if (bytes == null) {
                    respond(client, 404, "text/plain; charset=utf-8", "not found".toByteArray())
                } else {
                    respond(client, 200, "image/png", bytes, headOnly = req.method == "HEAD")
                }
                return
            }
            // Any POST that is neither a forward nor a screenshot is refused here.
            if (req.method == "POST") {
                respond(client, 405, "text/plain; charset=utf-8", "method not allowed".toByteArray())
                return
            }
            val asset = resolve(path)
            if (asset == null) {
                respond(client, 404, "text/plain; charset=utf-8", "not found".toByteArray())
                return
            }
            // assets.open throws for a missing entry, and runCatching turns that into a 404.
            val bytes = runCatching { readAsset(asset) }.getOrNull()
            if (bytes == null) {
                respond(client, 404, "text/plain; charset=utf-8", "not found".toByteArray())
                return
            }
            respond(client, 200, mimeOf(asset), bytes, headOnly = req.method == "HEAD")
        } catch (_: Throwable) {
            // 连接半途断开之类的事，单条连接出错不影响别的。
        } finally {
            runCatching { client.close() }
        }
    }

    // ─── /__proxy：受控转发 ───

    /**
     * 转发到页面传进来的 http/https 地址；上游响应按块原样写回，
     * text/event-stream 也能边收边解析。
     */
    private fun handleProxy(client: Socket, req: Request, query: Map<String, String>) {
        // 口令不对一律 403。
        if (query["token"] != token) {
            // Only the query string is checked, so a POST must also carry ?token=. A token inside
            // the JSON body is not looked at.
            respondJson(client, 403, """{"ok":false,"error":"令牌不对。转发端点只对 EVA 自己的页面开放。"}""")
            return
        }
        // GET：参数在查询串；POST：JSON 报文。两路攒成同一组 upUrl/upMethod 再走。
        var upUrl = query["url"] ?: ""
        // Locale.ROOT keeps the uppercasing independent of the device language.
        var upMethod = (query["method"] ?: "GET").uppercase(Locale.ROOT)
        var upBody = req.body
        var upCt = req.headers["content-type"] ?: "application/json"
        var upAuth = query["authorization"] ?: ""
        if (req.method == "POST" && req.body.isNotEmpty()) {
            val obj = runCatching { JSONObject(String(req.body, Charsets.UTF_8)) }.getOrNull()
            if (obj != null && obj.has("url")) {
                upUrl = obj.optString("url")
                upMethod = obj.optString("method", "POST").uppercase(Locale.ROOT)
                upBody = obj.optString("body", "").toByteArray(Charsets.UTF_8)
                upCt = obj.optString("contentType", "application/json")
                upAuth = obj.optString("authorization", "")
            }
        }
        if (upUrl.isEmpty()) {
            respondJson(client, 400, """{"ok":false,"error":"没有给 url"}""")
            return
        }
        val target = runCatching { URI(upUrl) }.getOrNull()
        val scheme = target?.scheme?.lowercase(Locale.ROOT)
        if (target == null || (scheme != "http" && scheme != "https") || target.host.isNullOrEmpty()) {
            respondJson(client, 400, """{"ok":false,"error":"只转发 http/https 地址"}""")
            return
        }
        // Properties are set before the connection opens. The 180 s read timeout allows long
        // pauses between streamed events.
        val up = (target.toURL().openConnection() as HttpURLConnection).apply {
            requestMethod = upMethod
            connectTimeout = 20_000
            readTimeout = 180_000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) EVA/1.2.0")
            if (upAuth.isNotEmpty()) setRequestProperty("Authorization", upAuth)
            // Only methods that carry a body get doOutput and a Content-Type. Accept is added only
            // when that type mentions json.
            if (upMethod != "GET" && upMethod != "HEAD") {
                doOutput = true
                setRequestProperty("Content-Type", upCt)
                if (upCt.contains("json")) setRequestProperty("Accept", "text/event-stream, application/json")
            }
        }
        var started = false // 响应头已发出后出错，只能断开，不能再写一份响应
        try {
            // An empty body is never written, so the request goes out on the responseCode call
            // instead.
            if (upMethod != "GET" && upMethod != "HEAD" && upBody.isNotEmpty()) {
                up.outputStream.use { it.write(upBody) }
            }
            // Sends the request and blocks for the status. An I/O failure here throws before
            // anything is written, so the client gets a 502.
            val code = up.responseCode
            val ct = up.contentType ?: up.getHeaderField("Content-Type") ?: "application/octet-stream"
            // An error status reads errorStream, which can be null. In that case the client gets
            // the upstream code with a JSON body of null.
            val stream = if (code >= 400) up.errorStream else up.inputStream
            if (stream == null) {
                respondJson(client, code, "null")
                return
            }
            val out = BufferedOutputStream(client.getOutputStream())
            // The length is unknown, so the body goes out chunked. The reason phrase is empty
            // below 400 and "Error" otherwise.
            out.write(
                (
                    "HTTP/1.1 $code ${if (code < 400) "" else "Error"}\r\n" +
                        "Content-Type: $ct\r\n" +
                        "Cache-Control: no-store\r\nAccess-Control-Allow-Origin: *\r\n" +
                        "Transfer-Encoding: chunked\r\nConnection: close\r\n\r\n"
                ).toByteArray(Charsets.UTF_8),
            )
            out.flush()
            started = true
            stream.use { input ->
                // 块大小不设死：每读到多少就发多少，流式响应（text/event-stream）
                // 实时出，不憋整段；终止块待流完再发，非 200 也原样透传。
                val buf = ByteArray(8192)
                // Each read becomes one chunk and is flushed right away. For example, a read of
                // 300 bytes is sent as "12c\r\n", the 300 bytes, then "\r\n".
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write((Integer.toHexString(n) + "\r\n").toByteArray(Charsets.US_ASCII))
                    out.write(buf, 0, n)
                    out.write("\r\n".toByteArray(Charsets.US_ASCII))
                    out.flush()
                }
            }
            // The zero-size chunk ends the body and is sent only after the upstream stream returns
            // -1.
            out.write("0\r\n\r\n".toByteArray(Charsets.US_ASCII))
            out.flush()
        } catch (e: Throwable) {
            // Once headers are out, the error is dropped. handle then closes the socket, so the
            // client sees a cut-off chunked body.
            if (!started) respondJson(client, 502, """{"ok":false,"error":${jsonStr("" + (e.message ?: ""))}}""")
        } finally {
            // Runs on every path, including the 400-free early return for a null stream.
            runCatching { up.disconnect() }
        }
    }

    private fun respondJson(client: Socket, code: Int, json: String) {
        respond(client, code, "application/json; charset=utf-8", json.toByteArray(Charsets.UTF_8))
    }

    /**
     * Backslashes are escaped first, so the backslashes added before quotes are not doubled. For
     * example, a"b\c becomes "a\"b\\c". Newlines become spaces.
     */
    private fun jsonStr(s: String): String =
        "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ") + "\""

    /**
     * The key is the text before the first '=' and the value is everything after it, so "a" maps
     * to an empty value. For duplicate keys, the last one wins. A malformed % escape throws into
     * handle's catch, and the connection closes with no reply.
     */
    private fun parseQuery(target: String): Map<String, String> {
        val q = target.substringAfter('?', "")
        if (q.isEmpty()) return emptyMap()
        return q.split('&').filter { it.isNotEmpty() }.associate {
            val k = it.substringBefore('=')
            val v = it.substringAfter('=', "")
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
    }

    /**
     * A missing target defaults to "/". Header names are trimmed and lowercased, lines with no
     * name before ':' are skipped, and a repeated header keeps its last value. The body is read up
     * to Content-Length bytes and is shorter if the stream ends first. A missing or non-numeric
     * length gives an empty body.
     */
    private fun readRequest(client: Socket): Request? {
        val input = client.getInputStream()
        val line = readLine(input) ?: return null
        val parts = line.split(' ')
        val method = parts.getOrNull(0) ?: return null
        val target = parts.getOrNull(1) ?: "/"
        val headers = HashMap<String, String>()
        while (true) {
            val h = readLine(input) ?: break
            if (h.isEmpty()) break
            val idx = h.indexOf(':')
            if (idx > 0) headers[h.substring(0, idx).trim().lowercase()] = h.substring(idx + 1).trim()
        }
        var body = ByteArray(0)
        val len = headers["content-length"]?.toIntOrNull() ?: 0
        if (len > 0) {
            val buf = ByteArrayOutputStream(minOf(len, 64 * 1024))
            val chunk = ByteArray(16 * 1024)
            var remaining = len
            while (remaining > 0) {
                val n = input.read(chunk, 0, minOf(chunk.size, remaining))
                if (n < 0) break
                buf.write(chunk, 0, n)
                remaining -= n
            }
            body = buf.toByteArray()
        }
        return Request(method, target, headers, body)
    }

    /** 截图缓存目录，里面的 PNG 可用 /__shot/<名> 取回。 */
    fun shotDir(): File = File(context.cacheDir, "shots").apply { mkdirs() }

    /**
     * The path is already URL-decoded here, so %2F is checked as '/'. /__shot/a.png maps to
     * shots/a.png, while /__shot/../x.png and names not ending in .png give null.
     */
    private fun shotFile(path: String): File? {
        if (!path.startsWith("/__shot/")) return null
        // 只放本机截图缓存目录里的 PNG，不给穿越路径的机会
        val name = path.removePrefix("/__shot/")
        if (name.isEmpty() || name.contains('/') || name.contains("..")) return null
        if (!name.endsWith(".png")) return null
        val file = File(shotDir(), name)
        return if (file.isFile) file else null
    }

    /**
     * Each byte becomes one char, CR is dropped and LF ends the line. A line longer than 8192
     * chars comes back cut off, and the rest is read as the next line. End of stream with nothing
     * read gives null.
     */
    private fun readLine(input: InputStream): String? {
        val sb = StringBuilder()
        while (sb.length < 8192) {
            val c = input.read()
            if (c < 0) return if (sb.isEmpty()) null else sb.toString()
            if (c == '\n'.code) return sb.toString()
            if (c != '\r'.code) sb.append(c.toChar())
        }
        return sb.toString()
    }

    /**
     * A HEAD reply still announces the body's length but sends no body. Codes other than 200, 404
     * and 405, such as 400, 403 and 502, get the reason "Error".
     */
    private fun respond(client: Socket, code: Int, type: String, body: ByteArray, headOnly: Boolean = false) {
        val out = BufferedOutputStream(client.getOutputStream())
        val status = when (code) {
            200 -> ""
            404 -> "Not Found"
            405 -> "Method Not Allowed"
            else -> "Error"
        }
        out.write(
            (
                "HTTP/1.1 $code $status\r\n" +
                    "Content-Type: $type\r\n" +
                    "Content-Length: ${body.size}\r\n" +
                    "Cache-Control: no-store\r\n" +
                    "Connection: close\r\n\r\n"
            ).toByteArray(Charsets.UTF_8),
        )
        if (!headOnly) out.write(body)
        out.flush()
    }

    /**
     * An empty path or one ending in '/' gets index.html, so "/" maps to web/index.html and
     * "/docs/" to web/docs/index.html. Any "..", even inside a name like a..b.css, is refused.
     */
    private fun resolve(path: String): String? {
        var rel = path.trimStart('/')
        if (rel.isEmpty() || rel == "" || rel == "" || rel.endsWith("/")) rel += "index.html"
        if (rel.contains("..")) return null
        // 只放行白名单里的文件后缀
        val ok = ALLOWED_EXT.any { rel.endsWith(it) }
        return if (ok) "$ASSET_ROOT/$rel" else null
    }

    /**
     * Loads the whole asset into memory and throws if it is missing.
     */
    private fun readAsset(asset: String): ByteArray =
        context.assets.open(asset).use { input ->
            val out = ByteArrayOutputStream(64 * 1024)
            val buf = ByteArray(16 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                out.write(buf, 0, n)
            }
            out.toByteArray()
        }

    /**
     * Matches on the last extension, ignoring case. A name with no dot gets
     * application/octet-stream.
     */
    private fun mimeOf(path: String): String = when (path.substringAfterLast('.', "").lowercase()) {
        "html" -> "text/html; charset=utf-8"
        "js" -> "text/javascript; charset=utf-8"
        "css" -> "text/css; charset=utf-8"
        "json" -> "application/json; charset=utf-8"
        "webmanifest" -> "application/json; charset=utf-8"
        "png" -> "image/png"
        "svg" -> "image/svg+xml"
        "woff2" -> "font/woff2"
        "mp3" -> "audio/mpeg"
        else -> "application/octet-stream"
    }

    /**
     * Header names are lowercase, as readRequest stores them.
     */
    private class Request(val method: String, val target: String, val headers: Map<String, String>, val body: ByteArray)

    private companion object {
        /** 前端文件在 APK assets 里的根目录。 */
        const val ASSET_ROOT = "web"

        /** 首选端口，依次试。 */
        val PREFERRED_PORTS = intArrayOf(8788, 8789, 8790, 8791)

        /**
         * resolve serves only paths ending in one of these suffixes. A suffix that mimeOf does not
         * know is sent as application/octet-stream.
         */
        val ALLOWED_EXT = setOf(
            ".html", "", ".css", ".json", ".webmanifest",
            ".png", ".svg", ".woff2", "",
        )
    }
}
