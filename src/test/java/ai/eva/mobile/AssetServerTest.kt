/*
 * These tests exercise the app's local HTTP server end to end. Each test launches MainActivity
 * through EvaTest and then talks to the page URL over real sockets with http(). A throwaway JDK
 * HttpServer plays the upstream for /__proxy. It records the method, Content-Type, Authorization
 * and body of each request it receives into seen, so a test can check what the proxy forwarded.
 * JUnit builds a new instance for each test, so each test gets its own upstream, and @After stops
 * it.
 */
package ai.eva.mobile

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URLEncoder
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class AssetServerTest : EvaTest() {

    /** 上游：记下收到的请求，按路径应答。 */
    private val seen = mutableMapOf<String, String?>()
    /**
     * Port 0 lets the OS pick a free port, and a backlog of 0 means the system default.
     */
    private val upstream = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            seen["method"] = ex.requestMethod
            seen["type"] = ex.requestHeaders.getFirst("Content-Type")
            seen["auth"] = ex.requestHeaders.getFirst("Authorization")
            // Each request overwrites the same four keys, so seen only ever holds the most recent
            // request.
            seen["body"] = String(ex.requestBody.readBytes())
            val (code, type, body) = when (ex.requestURI.path) {
                "/missing" -> Triple(404, "text/plain", "没有这个")
                "/sse" -> Triple(200, "text/event-stream", "data: 1\n\ndata: 2\n\n")
                else -> Triple(200, "application/json", """{"hello":"世界"}""")
            }
            ex.responseHeaders["Content-Type"] = type
            // A response length of 0 makes HttpServer send the body chunked, with no
            // Content-Length, the way a streaming server would.
            ex.sendResponseHeaders(code, 0)
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        start()
    }
    private val up = "http://127.0.0.1:${upstream.address.port}"

    @After
    fun stopUpstream() = upstream.stop(0)

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    @Test
    fun servesPageFilesOnly() {
        val activity = launch()
        val page = http(activity.url("/m/"))
        // A HEAD request must report the same content type as GET and a Content-Length equal to
        // the GET body size, yet carry no body.
        val head = http(activity.url("/m/"), "HEAD")
        assertEquals(200, head.code)
        assertEquals(page.conn.contentType, head.conn.contentType)
        assertEquals(page.body.size.toString(), head.conn.getHeaderField("Content-Length"))
        assertEquals(0, head.body.size)
        assertEquals(404, http(activity.url("/m/nothing.html")).code)
        // A path that uses .. to climb out of /m/ is expected to give 404 rather than be resolved.
        assertEquals(404, http(activity.url("/m/../web/m/index.html")).code)
        // Page paths only answer GET and HEAD; POST and PUT are expected to get 405.
        assertEquals(405, http(activity.url("/m/"), "POST", "{}").code)
        assertEquals(405, http(activity.url("/m/"), "PUT").code)
    }

    @Test
    fun proxiesGetWithTheBridgeToken() {
        val activity = launch()
        val token = activity.bridge.proxyToken()
        // The target is percent-encoded so that its own a=1&b=2 stay inside the url parameter
        // instead of becoming proxy parameters.
        val ok = http(activity.url("/__proxy?token=$token&url=" + enc("$up/x?a=1&b=2")))
        assertEquals(200, ok.code)
        assertEquals("application/json", ok.conn.contentType)
        // The proxy is expected to stream its reply chunked, as the upstream sent it.
        assertEquals("chunked", ok.conn.getHeaderField("Transfer-Encoding"))
        assertEquals("{\"hello\":\"世界\"}", ok.text)
        assertEquals("GET", seen["method"])

        // A wrong token and a missing token are both expected to be refused with 403.
        assertEquals(403, http(activity.url("/__proxy?token=wrong&url=" + enc(up))).code)
        assertEquals(403, http(activity.url("/__proxy?url=" + enc(up))).code)
    }

    @Test
    fun proxiesPostBodies() {
        val activity = launch()
        val proxy = activity.url("/__proxy?token=" + activity.bridge.proxyToken())
        // A POST describes the upstream call as JSON. The method is sent as lower-case put and the
        // upstream must see PUT, so the proxy is expected to upper-case it.
        fun post(path: String) = http(proxy, "POST", JSONObject().put("url", up + path).put("method", "put")
            .put("body", "内容").put("contentType", "text/plain").put("authorization", "Bearer k").toString())

        assertEquals(200, post("/x").code)
        assertEquals(mapOf("method" to "PUT", "type" to "text/plain", "auth" to "Bearer k", "body" to "内容"), seen)
        val missing = post("/missing")
        // Upstream error statuses and bodies are expected to pass through unchanged rather than
        // become a proxy error.
        assertEquals(404, missing.code)
        assertEquals("没有这个", missing.text)
        val sse = post("/sse")
        assertEquals("text/event-stream", sse.conn.contentType)
        assertEquals("data: 1\n\ndata: 2\n\n", sse.text)
    }

    @Test
    fun proxyRefusesBadTargets() {
        val activity = launch()
        val proxy = activity.url("/__proxy?token=" + activity.bridge.proxyToken())
        // A request with no url, and one using a file: scheme, are both expected to get 400.
        assertEquals(400, http(proxy).code)
        assertEquals(400, http("$proxy&url=" + enc("file:///etc/passwd")).code)
        // Binding port 0 and closing the socket at once yields a port that very likely has no
        // listener. Connecting there is refused, and the proxy is expected to answer 502 with a
        // JSON body whose ok is false.
        val closed = ServerSocket(0).use { it.localPort }
        val refused = http("$proxy&url=" + enc("http://127.0.0.1:$closed/"))
        assertEquals(502, refused.code)
        assertFalse(JSONObject(refused.text).getBoolean("ok"))
    }

    @Test
    fun servesScreenshotsFromTheCache() {
        val activity = launch()
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())
        // The file is written straight into cacheDir/shots and read back through /__shot/, so the
        // served bytes must match exactly.
        File(activity.cacheDir, "shots").apply { mkdirs() }.resolve("a.png").writeBytes(png)
        val shot = http(activity.url("/__shot/a.png"))
        assertEquals("image/png", shot.conn.contentType)
        assertArrayEquals(png, shot.body)
        // A name without .png, an encoded ../ path and a file that does not exist are each
        // expected to give 404.
        assertEquals(404, http(activity.url("/__shot/a")).code)
        assertEquals(404, http(activity.url("/__shot/..%2Fshots%2Fa.png")).code)
        assertEquals(404, http(activity.url("/__shot/b.png")).code)
    }
}
