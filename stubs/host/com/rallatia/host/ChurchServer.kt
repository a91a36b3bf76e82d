// Stand-in for the church server: a small HTTPS server on 127.0.0.1:443 (the app allows no other
// port) for the endpoints the app calls. Bearer tokens are checked against the tokens it is given;
// files are served from the folder it is given. Its key is made at build time (tools/prepare) next
// to the trust store that the test JVM is pointed at.
package com.rallatia.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class ChurchServer(private val folder: File, private val tokens: Set<String>) : Closeable {
  /** While true every request gets 503. */
  @Volatile var unavailable = false
  /** Method and JSON body of each accepted push registration request, in order. */
  val pushRequests = CopyOnWriteArrayList<Pair<String, JSONObject>>()
  private val rooms = HashMap<Long, MutableList<JSONObject>>()
  private var lastId = 1000L
  private val server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0)

  fun start() = apply {
    val password = "changeit".toCharArray()
    val keys = KeyStore.getInstance("PKCS12").apply {
      File(System.getProperty("javax.net.ssl.trustStore")).resolveSibling("server.p12").inputStream().use { load(it, password) }
    }
    val managers = KeyManagerFactory.getInstance("PKIX").apply { init(keys, password) }.keyManagers
    server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers, null, null) })
    server.createContext("/", ::handle)
    server.executor = Executors.newCachedThreadPool()
    server.start()
  }

  fun messages(room: Long): List<JSONObject> = synchronized(rooms) { rooms[room].orEmpty().toList() }

  override fun close() = server.stop(0)

  private fun handle(exchange: HttpExchange) = exchange.use {
    val path = exchange.requestURI.path
    val method = exchange.requestMethod
    val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
    val room = Regex("/api/v1/chat/rooms/([0-9]+)/messages").matchEntire(path)?.groupValues?.get(1)?.toLong()
    when {
      unavailable -> send(exchange, 503, error("unavailable"))
      // Update installers are public; everything else needs a known token.
      !path.startsWith("/prilozhenie/") && bearer !in tokens -> send(exchange, 401, error("unauthorized"))
      path == "/api/v1/chat/push" && method in setOf("POST", "PATCH") -> {
        pushRequests.add(method to JSONObject(read(exchange)))
        send(exchange, 200, JSONObject().put("ok", true).toString())
      }
      room != null && method == "POST" -> post(exchange, room, JSONObject(read(exchange)))
      room != null && method == "GET" -> send(exchange, 200, JSONArray(messages(room)).toString())
      method != "GET" -> send(exchange, 405, error("method"))
      path == "/api/v1/me/avatar" ->
        file(exchange, listOf("jpg", "png", "webp").map { File(folder, "avatar.$it") }.firstOrNull(File::isFile))
      else -> {
        val file = File(folder, path).canonicalFile
        // A folder without its closing slash is redirected, as web servers do.
        if (file.isDirectory && !path.endsWith("/")) {
          exchange.responseHeaders.add("Location", "$path/")
          send(exchange, 301, "")
        } else {
          file(exchange, file.takeIf { it.path.startsWith(folder.canonicalPath + File.separator) })
        }
      }
    }
  }

  /** A message is stored once per client_id; a repeated client_id gets the stored one back. */
  private fun post(exchange: HttpExchange, room: Long, request: JSONObject) {
    val body = request.optString("body").trim()
    val clientId = request.optString("client_id")
    if (body.isEmpty() || body.length > 5000 || clientId.isEmpty()) return send(exchange, 422, error("invalid"))
    val (status, message) = synchronized(rooms) {
      val list = rooms.getOrPut(room) { mutableListOf() }
      list.firstOrNull { it.getString("client_id") == clientId }?.let { 200 to it } ?: (201 to JSONObject()
        .put("id", ++lastId).put("room_id", room).put("body", body).put("client_id", clientId)
        .put("reply_to_id", request.opt("reply_to_id")).also(list::add))
    }
    send(exchange, status, message.toString())
  }

  private fun file(exchange: HttpExchange, file: File?) {
    if (file == null || !file.isFile) return send(exchange, 404, error("not found"))
    val type = mapOf("jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "webp" to "image/webp",
      "mp4" to "video/mp4", "apk" to "application/vnd.android.package-archive")[file.extension.lowercase()]
    exchange.responseHeaders.add("Content-Type", type ?: "application/octet-stream")
    exchange.sendResponseHeaders(200, file.length())
    file.inputStream().use { it.copyTo(exchange.responseBody) }
  }

  private fun read(exchange: HttpExchange) = exchange.requestBody.readBytes().toString(Charsets.UTF_8)

  private fun error(text: String) = JSONObject().put("error", text).toString()

  private fun send(exchange: HttpExchange, status: Int, body: String) {
    val bytes = body.toByteArray()
    if (body.startsWith("{") || body.startsWith("[")) exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    exchange.responseBody.write(bytes)
  }
}
