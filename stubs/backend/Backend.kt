/*
 * Stand-in for the app's own server (https://api.example and https://contacts.example), which is
 * not here: a small HTTP server on 127.0.0.1 that answers each endpoint the app calls from the data
 * it holds, the seed file beside this one and what a test puts in. The subscription is a paid check:
 * every user is unpaid until a test's own call to subscribe(). Starting it points the app's https
 * hosts at it through the system property wachat.backend.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLStreamHandler
import java.net.URLStreamHandlerFactory
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class Backend(seed: File = File("stubs/backend/seed.json")) {
    /** The newest app version, as version.php tells it. */
    @Volatile var version: String
    /** While true, every endpoint answers HTTP 500. */
    @Volatile var failing = false
    /** The events that app/logging received: user, message, method and metadata. */
    val events = CopyOnWriteArrayList<Map<String, String>>()
    /** The endpoint of each request, in order. */
    val requests = CopyOnWriteArrayList<String>()

    private val users: Map<String, JsonObject>
    private val offers: MutableList<JsonObject>
    private val contacts: MutableList<String>
    private val subscribed = mutableSetOf<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        val data = Json.parseToJsonElement(seed.readText()).jsonObject
        version = data.getValue("version").jsonPrimitive.content
        users = data.getValue("users").jsonArray.associate { it.jsonObject.text("user") to it.jsonObject }
        offers = data.getValue("offers").jsonArray.map { it.jsonObject }.toMutableList()
        contacts = data.getValue("contacts").jsonArray.map { it.jsonPrimitive.content }.toMutableList()
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
        System.setProperty(PROPERTY, "http://127.0.0.1:${server.address.port}")
        try {
            URL.setURLStreamHandlerFactory(LocalHosts)
        } catch (alreadySet: Error) {
            // Once per JVM: an earlier Backend set it, and it reads the property at each request.
        }
    }

    @Synchronized fun subscribe(user: String) {
        subscribed += user
    }

    /** Adds an offer newer than all others, timed now, and returns its id. */
    @Synchronized fun addOffer(text: String, link: String? = null): Int {
        val id = (offers.maxOfOrNull { it.id } ?: 0) + 1
        val time = LocalDateTime.now(ZoneId.of("Europe/Moscow")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        offers += JsonObject(
            mapOf("id" to JsonPrimitive(id), "text" to JsonPrimitive(text), "link" to JsonPrimitive(link),
                "time" to JsonPrimitive(time), "views" to JsonPrimitive(0), "rating" to JsonPrimitive(0))
        )
        return id
    }

    @Synchronized fun addContact(entry: String) {
        contacts += entry
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
        val endpoint = exchange.requestURI.path.substringAfterLast("/")
        requests += endpoint
        val (status, body) = if (failing) 500 to "{}" else synchronized(this) { respond(endpoint, query) }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun respond(endpoint: String, query: Map<String, String>): Pair<Int, String> {
        val beforeId = query["id"]?.toIntOrNull() ?: Int.MAX_VALUE
        return when (endpoint) {
            "version.php" -> 200 to JsonObject(mapOf("version" to JsonPrimitive(version))).toString()
            "validation.php" -> 200 to JsonObject(mapOf("success" to JsonPrimitive(query["user"] in subscribed))).toString()
            "offers.php", "offers-paginated.php" -> 200 to page { it.id < beforeId }
            "search.php" -> 200 to page { it.id < beforeId && it.text("text").contains(query["search"].orEmpty(), ignoreCase = true) }
            "user.php" -> users[query["user"]]?.let { 200 to it.toString() } ?: (404 to "{}")
            "logging" -> {
                events += query
                200 to JsonObject(mapOf("success" to JsonPrimitive(true))).toString()
            }
            "search" -> {
                val digits = query["phone"].orEmpty().filter(Char::isDigit)
                val found = if (digits.isEmpty()) emptyList() else contacts.filter { it.filter(Char::isDigit).contains(digits) }
                200 to JsonArray(found.map(::JsonPrimitive)).toString()
            }
            else -> 404 to "{}"
        }
    }

    /** The newest PAGE_SIZE offers that [accept] takes, newest first. */
    private fun page(accept: (JsonObject) -> Boolean) =
        JsonArray(offers.filter(accept).sortedByDescending { it.id }.take(PAGE_SIZE)).toString()

    private val JsonObject.id get() = getValue("id").jsonPrimitive.int

    private fun JsonObject.text(key: String) = getValue(key).jsonPrimitive.content

    /** Sends every https request to the server named by the system property, path and query kept. */
    private object LocalHosts : URLStreamHandlerFactory {
        override fun createURLStreamHandler(protocol: String): URLStreamHandler? =
            if (protocol == "https") Handler else null

        private object Handler : URLStreamHandler() {
            override fun openConnection(url: URL): URLConnection = URL(System.getProperty(PROPERTY) + url.file).openConnection()
        }
    }

    companion object {
        const val PROPERTY = "wachat.backend"
        const val PAGE_SIZE = 10
    }
}
