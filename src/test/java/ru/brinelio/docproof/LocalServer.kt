package ru.brinelio.docproof

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLStreamHandler
import java.util.concurrent.Executors

/**
 * An HTTP server on 127.0.0.1 that serves fixed bodies by path, honours "Range: bytes=N-" (unless told
 * to ignore it) and records each request's Range header; it can pause between 8 KB blocks.
 */
class LocalServer(private val files: Map<String, ByteArray>, private val pauseMs: Long = 0, private val honourRange: Boolean = true) : AutoCloseable {
    /**
     * The list is synchronized because handlers add to it on pool threads while the test reads it
     * on its own thread; a request with no Range header records null.
     */
    val ranges: MutableList<String?> = java.util.Collections.synchronizedList(mutableListOf())
    /**
     * Port 0 lets the system pick a free port, which is read back through port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { ex ->
            val range = ex.requestHeaders.getFirst("Range").also { ranges += it }?.takeIf { honourRange }
            val body = files[ex.requestURI.path]
            if (body == null) {
                ex.sendResponseHeaders(404, -1)
            } else {
                // Only the open-ended "bytes=N-" form is parsed. For example, "bytes=30000-" gives
                // from = 30000, so a 100000-byte body goes out as 70000 bytes with status 206.
                val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
                ex.sendResponseHeaders(if (range != null) 206 else 200, (body.size - from).toLong())
                // runCatching swallows a write that fails, for instance when the client has gone
                // away mid-stream, so the exchange is still closed below.
                runCatching {
                    for (i in from until body.size step 8192) {
                        ex.responseBody.write(body, i, minOf(8192, body.size - i))
                        ex.responseBody.flush()
                        // With the default pauseMs of 0 the sleep returns at once; larger values
                        // hold each download open between blocks.
                        Thread.sleep(pauseMs)
                    }
                }
            }
            ex.close()
        }
        start()
    }

    val port: Int get() = server.address.port
    fun url(path: String) = "http://127.0.0.1:$port$path"

    /** Points the app's fixed https addresses at this server, from the test's side. */
    fun takeHttps() = apply { System.setProperty(PORT, port.toString()) }

    /**
     * stop(0) does not wait for exchanges still in progress.
     */
    override fun close() = server.stop(0)

    companion object {
        private const val PORT = "docproof.test.https.port"

        init {
            // A JVM allows the URL stream handler factory to be set only once, and a second call
            // throws; runCatching ignores that failure.
            runCatching {
                URL.setURLStreamHandlerFactory { protocol ->
                    if (protocol != "https") null else object : URLStreamHandler() {
                        override fun openConnection(u: URL) =
                            URL("http", "127.0.0.1", System.getProperty(PORT, "1").toInt(), u.file).openConnection()
                    }
                }
            }
        }
    }
}
