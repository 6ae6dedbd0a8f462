// Stand-in for the two servers the app talks to, which can't be had here: the SSO lookup server
// (da/querydds, scc) and the app's own server (sign-in, home page, uploads, files, location
// reports). A JDK HttpServer on 127.0.0.1 at a free port, started by the tests and the start class;
// its users (email, login id, password, department) come from users.csv beside it.
package com.pelritro.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections
import java.util.UUID

class StandInServer {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${http.address.port}/"

    private val users = javaClass.getResource("/users.csv")!!.readText().lines().drop(1)
        .filter { it.isNotBlank() }.map { it.split(",") }
    private val authKeys = Collections.synchronizedMap(HashMap<String, String>())
    private val sessions = Collections.synchronizedSet(HashSet<String>())
    val files: MutableMap<String, ByteArray> = Collections.synchronizedMap(HashMap())
    val locationReports: MutableList<Map<String, String>> = Collections.synchronizedList(ArrayList())

    init {
        http.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                e.printStackTrace()
                reply(exchange, 500, "")
            }
        }
        http.start()
    }

    fun home(devId: String, authKey: String) = "${url}dt/osmobembed?d=$devId&a=$authKey#"

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "utf-8") }
        val inSession = Regex("DTSESS=([^;]*)").find(exchange.requestHeaders.getFirst("Cookie") ?: "")
            ?.groupValues?.get(1) in sessions
        when {
            path == "/scc" -> reply(exchange, 200, "up")
            path == "/da/querydds" -> {
                val user = users.find { it[0] == query["email"] }
                reply(exchange, 200, if (user == null) "[]" else """[{"server":"$url","uname":"${user[1]}","depName":"${user[3]}"}]""")
            }
            path == "/da/authUserEmbedMode" -> {
                val user = users.find { it[1] == query["uname"] }
                if (user == null || user[2] != query["pwd"]) reply(exchange, 200, "[1]")
                else {
                    val key = UUID.randomUUID().toString()
                    authKeys[query.getValue("devId")] = key
                    reply(exchange, 200, """[0,"$key"]""")
                }
            }
            path == "/da/validateAuthKey" -> {
                val key = authKeys[query["devId"]]
                reply(exchange, 200, when (key) {
                    null -> "[10]"
                    query["authKey"] -> """[0,"${home(query.getValue("devId"), key)}"]"""
                    else -> "[1]"
                })
            }
            path == "/dt/osmobembed" -> {
                if (query["a"] == null || authKeys[query["d"]] != query["a"]) reply(exchange, 403, "")
                else {
                    val session = UUID.randomUUID().toString()
                    sessions.add(session)
                    exchange.responseHeaders.add("Set-Cookie", "DTSESS=$session; Path=/")
                    reply(exchange, 200, "<html><body>Home</body></html>")
                }
            }
            path.startsWith("/upload2/") && inSession -> {
                val boundary = exchange.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
                val body = exchange.requestBody.readBytes()
                val text = String(body, Charsets.ISO_8859_1)
                val name = path.substringAfter("/upload2/")
                files[name] = body.copyOfRange(text.indexOf("\r\n\r\n") + 4, text.lastIndexOf("\r\n--$boundary"))
                reply(exchange, 200, """{"files":[{"name":"/fd/$name"}]}""")
            }
            (path.startsWith("/fd/") || path.startsWith("/fdna/")) && inSession -> {
                val bytes = files[path.substringAfterLast("/")]
                if (bytes == null) reply(exchange, 404, "") else reply(exchange, 200, bytes)
            }
            path.startsWith("/upload2/") || path.startsWith("/fd/") || path.startsWith("/fdna/") -> reply(exchange, 403, "")
            path == "/da/location" -> {
                locationReports.add(query)
                reply(exchange, 200, "[0]")
            }
            else -> reply(exchange, 404, "")
        }
    }

    private fun reply(exchange: HttpExchange, status: Int, body: String) = reply(exchange, status, body.toByteArray())

    private fun reply(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
