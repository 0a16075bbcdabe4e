// Stand-in for the app's backend at basePath (not reachable here): a small HTTP server on
// 127.0.0.1. defaultServer.php answers with the server list it holds (a JSON array of
// VpnInfoEntity), encrypted as getVpnList reads it; event.php keeps each event log it receives,
// decoded back to JSON. Point the app's basePath setting at basePath.
package backend

import com.github.prirara.util.AesTools
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList

class BackendStandIn(@Volatile var serverList: String) : AutoCloseable {
    /** The event logs received, as JSON text, in order. */
    val events = CopyOnWriteArrayList<String>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/defaultServer.php") { reply(it, AesTools.encrypt(serverList) ?: "") }
        createContext("/event.php") { exchange ->
            val form = String(exchange.requestBody.readBytes())
            form.split("&").map { it.split("=", limit = 2) }.find { it[0] == "log" }?.let {
                events.add(String(Base64.getMimeDecoder().decode(URLDecoder.decode(it[1], "UTF-8"))))
            }
            reply(exchange, "ok")
        }
        start()
    }

    val basePath: String
        get() = "http://127.0.0.1:${server.address.port}/"

    private fun reply(exchange: HttpExchange, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
