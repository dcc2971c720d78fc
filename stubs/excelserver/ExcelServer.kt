// Stand-in for the web server that turns a posted grid's XML into a spreadsheet file. It serves
// POST /excel/download on 127.0.0.1: the body `xmlValue=<xml>` comes back as the file, named in
// Content-Disposition after the XML's fileName. Anything else gets an HTTP error status.
package excelserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.net.InetSocketAddress
import java.net.URLEncoder
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

class ExcelServer {
    companion object {
        const val PATH = "/excel/download"
    }

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    /** The address to use as realServerUrl, with the port chosen at start. */
    val url: String
        get() = "http://127.0.0.1:${server.address.port}"

    fun start() = server.start()

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestURI.path != PATH) return exchange.sendResponseHeaders(404, -1)
        if (exchange.requestMethod != "POST") return exchange.sendResponseHeaders(405, -1)
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        if (!body.startsWith("xmlValue=")) return exchange.sendResponseHeaders(400, -1)
        val xml = body.removePrefix("xmlValue=")
        val fileName = try {
            val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(ByteArrayInputStream(xml.toByteArray()))
            val data = doc.getElementsByTagName("data")
            (0 until data.length).map { data.item(it) as Element }
                .firstOrNull { it.getAttribute("hashkey") == "fileName" }?.getAttribute("value")
        } catch (e: Exception) {
            null
        }
        if (fileName.isNullOrEmpty()) return exchange.sendResponseHeaders(400, -1)

        val file = xml.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Disposition", "attachment; filename=\"${URLEncoder.encode(fileName, "UTF-8")}\"")
        exchange.responseHeaders.add("Content-Type", "application/octet-stream")
        exchange.sendResponseHeaders(200, file.size.toLong())
        exchange.responseBody.write(file)
    }
}
