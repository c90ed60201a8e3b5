/*
 * Runs Robolectric tests of the filters screen through the real MainActivity. They cover saved
 * filters at start-up, a search from the position, the permission request, a typed place and an
 * unreachable server. The tests read and write the same "settings" preferences as the activity:
 * they seed the filters there before recreating it and check what was saved after a search.
 */
package com.cynezo.app

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Context
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import kotlinx.serialization.json.Json
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FiltersScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
    private val found = SearchResponse(results = listOf(ActivityItem("a1", "Sentier des gorges")))

    /**
     * Reads the permissions named in the activity's last permission request from Robolectric's
     * shadow. It is null when no request was made.
     */
    private fun askedPermissions(): List<String>? {
        var asked: List<String>? = null
        rule.activityRule.scenario.onActivity { asked = shadowOf(it).lastRequestedPermission?.requestedPermissions?.toList() }
        return asked
    }

    /**
     * commit writes at once, before recreate, so the new activity reads the seeded filters.
     */
    private fun restartWithSaved(filters: String) {
        prefs.edit().putString("filters", filters).commit()
        rule.activityRule.scenario.recreate()
    }

    @Test
    fun startsWithTheSavedFiltersOrTheDefaults() {
        rule.onNodeWithText("Adultes : 1").assertExists()
        rule.onNodeWithText("maintenant").assertIsSelected()
        restartWithSaved("""{"adults":3,"moment":"demain"}""")
        rule.onNodeWithText("Adultes : 3").assertExists()
        rule.onNodeWithText("demain").assertIsSelected()
        // Text that is not valid JSON gives the defaults again, one adult, instead of a crash.
        restartWithSaved("pas du JSON")
        rule.onNodeWithText("Adultes : 1").assertExists()
    }

    @Test
    fun searchFromThePositionUsesTheFallbackAndSavesTheFilters() = FakeServer(answer = { found }).use { server ->
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)
        // Both location permissions were granted, but Robolectric reports no position. The request
        // therefore carries 45.42, 5.75 with source "gps", and the fallback notice is shown.
        rule.type("Adresse du serveur", server.url)
        // "+" raises adults from 1 to 2. The ages are saved untrimmed as "4" and " x", and "vélo"
        // is added to the default "voiture".
        rule.tap("+")
        rule.type("Âges des enfants", "4, x")
        rule.tap("vélo")
        rule.tap("Rechercher")
        rule.waitForText("Sentier des gorges")
        rule.onNodeWithText("position par défaut", substring = true).assertExists()
        val request = server.requests.single()
        assertEquals(ApiLocation(45.42, 5.75, "gps"), request.location)
        assertEquals(listOf("voiture", "vélo"), request.allowed_modes)
        assertEquals(server.url, prefs.getString("server_url", null))
        val saved = Json.decodeFromString(Filters.serializer(), prefs.getString("filters", null)!!)
        assertEquals(Filters(adults = 2, childrenAges = listOf("4", " x"), transports = setOf("voiture", "vélo")), saved)
    }

    @Test
    fun aSearchFromThePositionAsksForThePermissionWhenMissing() = FakeServer(answer = { found }).use { server ->
        rule.type("Adresse du serveur", server.url)
        // With no location permission, pressing search asks for fine, then coarse location and
        // sends nothing to the server.
        rule.tap("Rechercher")
        rule.waitForIdle()
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), askedPermissions())
        assertTrue(server.requests.isEmpty())
    }

    @Test
    fun aTypedPlaceIsGeocodedAndAnUnknownOneStaysOnFilters() = FakeServer(mapOf("Voiron" to GeocodedPlace(45.36, 5.59)), { found }).use { server ->
        rule.type("Adresse du serveur", server.url)
        // The GPS switch is the only toggleable node. Turning it off shows the place field.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        rule.type("Lieu de départ", "Nulle part")
        rule.tap("Rechercher")
        rule.waitForText("Lieu introuvable : « Nulle part »")
        assertTrue(server.requests.isEmpty())
        rule.type("Lieu de départ", "Voiron")
        rule.tap("Rechercher")
        rule.waitForText("Sentier des gorges")
        assertEquals(ApiLocation(45.36, 5.59, "manuel"), server.requests.single().location)
        rule.onNodeWithText("position par défaut", substring = true).assertDoesNotExist()
        // A typed place never triggers the location permission request.
        assertNull(askedPermissions())
    }

    @Test
    fun anUnreachableServerShowsTheErrorAndSavesNoFilters() {
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION)
        // The server is closed as soon as its url is read, so nothing listens on that port and the
        // search fails. The button comes back and no filters are saved.
        rule.type("Adresse du serveur", FakeServer().use { it.url })
        rule.tap("Rechercher")
        rule.waitForText("Impossible d'obtenir les résultats : ")
        rule.onNodeWithText("Rechercher").assertExists()
        assertNull(prefs.getString("filters", null))
    }
}
