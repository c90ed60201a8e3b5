/*
 * Runs a local HTTP server for tests, bound to port 0 so the system picks a free port, which url
 * reads back. /search decodes each body, records it in requests and replies with answer at the
 * current status. /geocode looks up the decoded q value in places and replies 404 with "{}" when
 * the place is missing. The server starts in init and stops in close, so it is used with use or
 * closed in an @After method.
 */
package com.cynezo.app

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json

/**
 * Serveur d'activités des tests (HttpServer du JDK sur 127.0.0.1) : note les recherches, répond
 * par [answer] avec [status] et ne géocode que les lieux de [places].
 */
class FakeServer(
    private val places: Map<String, GeocodedPlace> = emptyMap(),
    private val answer: (SearchRequest) -> SearchResponse = { SearchResponse() },
) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    // A copy-on-write list is used because the server's handler thread adds to it while the test
    // thread reads it.
    val requests = CopyOnWriteArrayList<SearchRequest>()
    // status applies only to /search. /geocode picks 200 or 404 from the lookup.
    var status = 200
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/search") {
            val request = Json.decodeFromString(SearchRequest.serializer(), it.requestBody.readBytes().decodeToString())
            requests += request
            reply(it, status, Json.encodeToString(SearchResponse.serializer(), answer(request)))
        }
        server.createContext("/geocode") {
            // Api.geocode sends q as the only parameter, so removing "q=" and URL-decoding the
            // rest gives the place name as typed.
            val place = places[URLDecoder.decode(it.requestURI.rawQuery.removePrefix("q="), "UTF-8")]
            reply(it, if (place == null) 404 else 200, place?.let { p -> Json.encodeToString(GeocodedPlace.serializer(), p) } ?: "{}")
        }
        server.start()
    }

    private fun reply(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    // stop(0) returns without waiting for exchanges still in progress.
    override fun close() = server.stop(0)
}
