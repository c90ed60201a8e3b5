package com.cynezo.app

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Client du serveur d'activités (JSON sur HTTP). Un statut hors 2xx lève une [IOException] qui
 * porte le statut.
 */
object Api {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /** POST {serverUrl}/search avec la requête, et la réponse décodée. */
    suspend fun search(serverUrl: String, request: SearchRequest): SearchResponse =
        withContext(Dispatchers.IO) {
            val connection = open("$serverUrl/search")
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use {
                it.write(json.encodeToString(SearchRequest.serializer(), request).toByteArray())
            }
            json.decodeFromString(SearchResponse.serializer(), read(connection))
        }

    /** GET {serverUrl}/geocode?q=… ; null quand le serveur ne connaît pas le lieu (404). */
    suspend fun geocode(serverUrl: String, query: String): GeocodedPlace? =
        withContext(Dispatchers.IO) {
            val connection = open("$serverUrl/geocode?q=${URLEncoder.encode(query, "UTF-8")}")
            if (connection.responseCode == 404) {
                connection.disconnect()
                null
            } else {
                json.decodeFromString(GeocodedPlace.serializer(), read(connection))
            }
        }

    private fun open(url: String) = URL(url).openConnection() as HttpURLConnection

    private fun read(connection: HttpURLConnection): String = try {
        val status = connection.responseCode
        if (status !in 200..299) throw IOException("HTTP $status")
        connection.inputStream.bufferedReader().use { it.readText() }
    } finally {
        connection.disconnect()
    }
}
