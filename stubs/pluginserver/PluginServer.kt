// Stands in for the plugin server: lists and serves a folder's <package>-<version>.apk files on loopback.
package pluginserver

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.zip.GZIPInputStream

object PluginServer {
    private val PLUGIN_FILE = Regex("(.+)-(\\d+)\\.apk")

    /** Usage: PluginServer <folder> [port]; without a port the system picks one. */
    @JvmStatic
    fun main(args: Array<String>) {
        val server = start(File(args[0]), args.getOrNull(1)?.toInt() ?: 0)
        println("plugin server: http://127.0.0.1:${server.address.port}/ serving ${File(args[0]).absolutePath}")
    }

    /** POST: the list of plugins newer than the installed ones in the body; GET /<file>: that file. */
    fun start(folder: File, port: Int): HttpServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/") { exchange ->
            val body = if (exchange.requestMethod == "POST") {
                list(folder, exchange)
            } else {
                File(folder, exchange.requestURI.path.substringAfterLast('/')).takeIf { it.isFile }?.readBytes()
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
            exchange.close()
        }
        server.start()
        return server
    }

    private fun list(folder: File, exchange: HttpExchange): ByteArray {
        val request = if (exchange.requestHeaders.getFirst("Content-Encoding") == "gzip") {
            GZIPInputStream(exchange.requestBody)
        } else {
            exchange.requestBody
        }
        val installed = JsonParser.parseString(request.reader().readText()).asJsonObject.getAsJsonArray("plugins")
            .associate { it.asJsonObject["package_name"].asString to it.asJsonObject["version"].asInt }
        val due = JsonArray()
        folder.listFiles().orEmpty().mapNotNull { PLUGIN_FILE.matchEntire(it.name) }
            .groupBy { it.groupValues[1] }
            .map { (_, files) -> files.maxBy { it.groupValues[2].toInt() } }
            .filter { it.groupValues[2].toInt() > (installed[it.groupValues[1]] ?: 0) }
            .forEach {
                due.add(JsonObject().apply {
                    addProperty("package_name", it.groupValues[1])
                    addProperty("version", it.groupValues[2].toInt())
                    addProperty("url", "http://${exchange.requestHeaders.getFirst("Host")}/${it.value}")
                })
            }
        return JsonObject().apply { add("plugins", due) }.toString().toByteArray()
    }
}
