/*
 * Tests the results screen against a FakeServer that names each item after the sort and page of
 * its request, such as "Activité distance 1.1". Each test first calls search, which grants coarse
 * location, points the app at the server, searches and waits for the first item. The server is
 * closed after each test.
 */
package com.cynezo.app

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ResultsScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** Deux pages de deux activités, nommées d'après le tri et la page. */
    private val server = FakeServer { request ->
        val items = (1..2).map {
            // Item ids carry the sort and page, so each test can tell which request produced the
            // text on screen.
            val name = "${request.sort} ${request.page}.$it"
            ActivityItem(name, "Activité $name", "Fiche $name", travel = Travel("vélo", 12, 3.4), budget = Budget("payant", 8.5))
        }
        // hasMore is true only for page 1, so after one "Voir plus" the button disappears.
        SearchResponse(request.page, request.page < 2, items, "Averses")
    }

    @After
    fun stopServer() = server.close()

    private fun search() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION)
        rule.type("Adresse du serveur", server.url)
        rule.tap("Rechercher")
        rule.waitForText("Activité distance 1.1")
    }

    /**
     * Sends a back event through the activity's dispatcher, as the system back button would.
     */
    private fun systemBack() = rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun resultsShowTheWeatherAndASortStartsANewSearch() {
        search()
        rule.onNodeWithText("Météo : Averses").assertExists()
        // Choosing "Budget" starts a new search from page 1, and its results replace the previous
        // list.
        rule.tap("Budget")
        rule.waitForText("Activité budget 1.1")
        assertEquals("budget" to 1, server.requests.last().let { it.sort to it.page })
        rule.onNodeWithText("Activité distance 1.1").assertDoesNotExist()
    }

    @Test
    fun loadMoreAppendsTheNextPageWhileThereIsOne() {
        search()
        rule.tap("Voir plus")
        rule.waitForText("Activité distance 2.2")
        assertEquals("distance" to 2, server.requests.last().let { it.sort to it.page })
        // Page 2 is added after page 1, not in its place.
        rule.onNodeWithText("Activité distance 1.1").assertExists()
        rule.onNodeWithText("Voir plus").assertDoesNotExist()
    }

    @Test
    fun detailOpensAndBackGoesToResultsThenFilters() {
        search()
        rule.tap("Activité distance 1.2")
        rule.onNodeWithText("Fiche distance 1.2").assertExists()
        // Travel and budget use the French formatting: 3.4 gives "3,4 km" and 8.5 gives "8,50 €".
        rule.onNodeWithText("Trajet : 12 min en vélo · 3,4 km").assertExists()
        rule.onNodeWithText("Budget : 8,50 €").assertExists()
        // "Retour" goes back to the results. Below, system back goes from the detail to the
        // results, then from the results to the filters.
        rule.tap("Retour")
        rule.tap("Activité distance 1.2")
        systemBack()
        rule.onNodeWithText("Voir plus").assertExists()
        systemBack()
        rule.onNodeWithText("Rechercher").assertExists()
    }
}
