/*
 * Tests Api against a FakeServer on localhost. A search posts the request and decodes the answer,
 * geocoding returns null on a 404, and a status outside 2xx raises an IOException whose message
 * holds the status.
 */
package com.cynezo.app

import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiTest {
    private val request = buildRequest(Filters(moment = "week-end"), 45.42, 5.75, "distance", 2)
    private val lac = ActivityItem("a1", "Lac", budget = Budget("payant", 4.5))

    /**
     * The fake answer echoes the request's page, so page 2 in the result shows that the request
     * reached the server and was decoded there.
     */
    @Test
    fun searchSendsTheRequestAndDecodesTheAnswer() = FakeServer(answer = { SearchResponse(it.page, true, listOf(lac), "Soleil") }).use {
        assertEquals(SearchResponse(2, true, listOf(lac), "Soleil"), runBlocking { Api.search(it.url, request) })
        assertEquals(listOf(request), it.requests)
    }

    @Test
    fun geocodeGivesThePlaceOrNullWhenUnknown() = FakeServer(mapOf("Saint-Égrève" to GeocodedPlace(45.23, 5.68))).use {
        // The accented name has to survive URL encoding by Api and decoding by FakeServer to match
        // the key in the map.
        assertEquals(GeocodedPlace(45.23, 5.68), runBlocking { Api.geocode(it.url, "Saint-Égrève") })
        assertNull(runBlocking { Api.geocode(it.url, "Nulle part") })
    }

    @Test
    fun anErrorStatusThrowsWithTheStatus() = FakeServer().use {
        // status is set after the server starts. The /search handler reads it on each request, so
        // this one receives 500.
        it.status = 500
        val error = runCatching { runBlocking { Api.search(it.url, request) } }.exceptionOrNull()
        assertTrue(error is IOException && "500" in error.message!!)
    }
}
