/*
 * Lets a test read each request the app made: the handler queues it and next() takes it, waiting
 * up to a timeout. Port 0 takes any free port, which url reports.
 */
package jp.co.jalbeto.evangelionextra

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

// Test helper: an HTTP server on 127.0.0.1 that records each request and answers 200 with [answer].
class LoopbackServer(private val answer: String = "") : AutoCloseable {
    class Received(val path: String, val headers: Headers, val body: String)

    private val received = LinkedBlockingQueue<Received>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val request = Received(exchange.requestURI.path, exchange.requestHeaders, exchange.requestBody.readBytes().decodeToString())
            val bytes = answer.toByteArray()
            // -1 tells HttpServer that no body follows, so an empty answer sends only headers.
            exchange.sendResponseHeaders(200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
            // Recorded once answered, so a test that closes the server next does not cut the answer off.
            received.add(request)
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"

    /**
     * Null means nothing arrived in time; PurchaseTest waits one second this way to show nothing
     * was sent.
     */
    fun next(seconds: Long = 10): Received? = received.poll(seconds, TimeUnit.SECONDS)

    /**
     * After close the port refuses connections, which tests use to make uploads fail.
     */
    override fun close() = server.stop(0)
}
