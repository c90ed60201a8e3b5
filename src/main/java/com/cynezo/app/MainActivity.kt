/*
 * Runs the Compose app that lets the user set search filters, fetch matching activities near a
 * position, page through the results and open one in a detail screen. AppRoot keeps all screen
 * state in remembered Compose state and passes setter lambdas into runSearch, so a coroutine can
 * write results, flags and errors back into that state. runSearch gets coordinates from a geocoded
 * place, a cached or fresh device fix, or fixed fallback values. It then builds the request with
 * buildRequest, calls Api.search and saves the filters to SharedPreferences after a successful
 * response, so AppRoot reloads them at the next start. onSearchClicked decides whether location
 * permission must be requested first, and in that case the permission launcher's callback starts
 * the search.
 */
package com.cynezo.app

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json

/**
 * Server address used when nothing is stored under "server_url" in the "settings" preferences.
 */
private const val DEFAULT_SERVER_URL = "https://activities-api.example"
/**
 * Coordinates that runSearch uses when no device position could be obtained, together with
 * FALLBACK_LNG.
 */
private const val FALLBACK_LAT = 45.42 // secours si GPS indisponible
private const val FALLBACK_LNG = 5.75

/**
 * ignoreUnknownKeys lets saved filter JSON that contains keys Filters does not declare still
 * decode, and encodeDefaults writes every field, including those left at their default value.
 */
private val prefsJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

/**
 * Activité hôte. L'UI est en Jetpack Compose.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            CyneZoTheme {
                AppRoot()
            }
        }
    }
}

/**
 * Maps the user's Filters onto the API request. Example: adults=2 and childrenAges ["4", " 7 ",
 * "x"] give two "adulte" members plus "enfant" members aged 4 and 7, because "x" fails toIntOrNull
 * and is dropped. With no transports selected, both allowed_modes and transport become "voiture".
 */
fun buildRequest(
    f: Filters, lat: Double, lng: Double, sort: String, page: Int,
    source: String = "gps"
): SearchRequest {
    val members = buildList {
        repeat(f.adults) { add(GroupMember("adulte")) } // un membre par adulte
        f.childrenAges.mapNotNull { it.trim().toIntOrNull() }
            .forEach { add(GroupMember("enfant", it)) } // un enfant par âge saisi
    }
    // The fallback keeps modes non-empty so modes.first() cannot throw. transport takes the first
    // mode in the collection's iteration order.
    val modes = f.transports.ifEmpty { setOf("voiture") } // jamais vide
    return SearchRequest(
        location = ApiLocation(lat, lng, source),
        group = members,
        target_date = f.moment,
        transport = modes.first(),
        allowed_modes = modes.toList(),
        max_travel_minutes = f.maxTravelMin,
        styles = f.styles.toList(),
        intensity = f.intensity,
        max_budget_eur = f.budget,
        sort = sort,
        page = page,
    )
}

/**
 * Localisation : dernière position connue, sinon position actuelle (délai max 8 s).
 * Renvoie null si la permission est refusée, en cas d'échec ou de délai dépassé (→ secours).
 */
suspend fun getLocation(context: Context): Pair<Double, Double>? {
    val hasFine = ContextCompat.checkSelfPermission(
        context, Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED
    val hasCoarse = ContextCompat.checkSelfPermission(
        context, Manifest.permission.ACCESS_COARSE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED
    // With neither permission granted, null is returned at once, and runSearch then switches to
    // the fallback coordinates.
    if (!hasFine && !hasCoarse) return null
    return try {
        // The 8-second limit covers both lookups together. On timeout withTimeoutOrNull yields
        // null instead of throwing.
        withTimeoutOrNull(8_000) {
            val client = LocationServices.getFusedLocationProviderClient(context)
            // lastLocation can be null when no fix is cached. Only then is a new fix requested at
            // balanced power accuracy, with no cancellation token.
            val loc = client.lastLocation.await()
                ?: client.getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, null).await()
            loc?.let { Pair(it.latitude, it.longitude) }
        }
    } catch (_: Exception) {
        null
    }
}

@Composable
fun AppRoot() {
    val context = LocalContext.current
    // remember keeps the same SharedPreferences instance across recompositions instead of fetching
    // it again on each one.
    val prefs = remember { context.getSharedPreferences("settings", Context.MODE_PRIVATE) }
    val scope = rememberCoroutineScope()

    var serverUrl by remember { mutableStateOf(prefs.getString("server_url", DEFAULT_SERVER_URL) ?: DEFAULT_SERVER_URL) }
    var filters by remember {
        // Stored filters that fail to decode are discarded by runCatching, so a corrupt entry
        // falls back to default Filters instead of crashing at startup.
        val saved = prefs.getString("filters", null)?.let { raw ->
            runCatching { prefsJson.decodeFromString(Filters.serializer(), raw) }.getOrNull()
        }
        mutableStateOf(saved ?: Filters()) // mémoire : au démarrage = derniers filtres utilisés
    }
    var screen by remember { mutableStateOf<Screen>(Screen.Filters) }
    var results by remember { mutableStateOf<List<ActivityItem>>(emptyList()) }
    var hasMore by remember { mutableStateOf(false) }
    var weatherNote by remember { mutableStateOf<String?>(null) }
    var sort by remember { mutableStateOf("distance") }
    // page and sort hold the last successfully loaded values. runSearch updates them only after a
    // response, so "load more" always asks for page + 1 of what is actually shown.
    var page by remember { mutableStateOf(1) }
    var loading by remember { mutableStateOf(false) }
    var loadingMore by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var usedFallbackLocation by remember { mutableStateOf(false) }
    // Cached device fix. Once it is set, runSearch reuses it and never calls getLocation again
    // during this composition.
    var lastLocation by remember { mutableStateOf<Pair<Double, Double>?>(null) }

    // The callback ignores the grant results and always runs a page-1 search. If the permission
    // was denied, getLocation returns null and the fallback coordinates are used.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        runSearch(
            scope = scope, context = context, serverUrl = serverUrl, filters = filters,
            prefs = prefs, lastLocation = lastLocation, setLocation = { lastLocation = it },
            setResults = { results = it }, setLoading = { loading = it },
            setLoadingMore = { loadingMore = it }, setError = { error = it },
            setFallback = { usedFallbackLocation = it }, setHasMore = { hasMore = it },
            setWeatherNote = { weatherNote = it }, setSort = { sort = it }, setPage = { page = it },
            setResultsScreen = { screen = Screen.Results },
            appendResults = { results = results + it },
            sortValue = sort, pageValue = 1
        )
    }

    // Back is disabled on the filters screen, so the system handles it there. Detail goes back to
    // Results, and Results goes back to Filters.
    BackHandler(enabled = screen !is Screen.Filters) {
        screen = if (screen is Screen.Detail) Screen.Results else Screen.Filters
    }

    // Binding the screen to s allows the smart cast that reads s.activity in the Detail branch.
    when (val s = screen) {
        is Screen.Filters -> FiltersScreen(
            filters = filters,
            onFiltersChange = { filters = it },
            serverUrl = serverUrl,
            onServerUrlChange = {
                serverUrl = it
                prefs.edit().putString("server_url", it).apply()
            },
            loading = loading,
            error = error,
            onSearch = {
                onSearchClicked(
                    context, permissionLauncher, filters, scope, sort, prefs, lastLocation,
                    { lastLocation = it }, { results = it }, { loading = it },
                    { loadingMore = it }, { error = it }, { usedFallbackLocation = it },
                    { hasMore = it }, { weatherNote = it }, { sort = it }, { page = it },
                    { screen = Screen.Results }, { results = results + it }, serverUrl
                )
            }
        )
        is Screen.Results -> ResultsScreen(
            results = results,
            weatherNote = weatherNote,
            usedFallbackLocation = usedFallbackLocation,
            sort = sort,
            hasMore = hasMore,
            loading = loading,
            loadingMore = loadingMore,
            error = error,
            onSortChange = { newSort ->
                runSearch(
                    scope = scope, context = context, serverUrl = serverUrl,
                    filters = filters, prefs = prefs, lastLocation = lastLocation,
                    setLocation = { lastLocation = it }, setResults = { results = it },
                    setLoading = { loading = it }, setLoadingMore = { loadingMore = it },
                    setError = { error = it }, setFallback = { usedFallbackLocation = it },
                    setHasMore = { hasMore = it }, setWeatherNote = { weatherNote = it },
                    setSort = { sort = it }, setPage = { page = it },
                    setResultsScreen = { screen = Screen.Results },
                    appendResults = { results = results + it },
                    sortValue = newSort, pageValue = 1
                )
            },
            onLoadMore = {
                runSearch(
                    scope = scope, context = context, serverUrl = serverUrl,
                    filters = filters, prefs = prefs, lastLocation = lastLocation,
                    setLocation = { lastLocation = it }, setResults = { results = it },
                    setLoading = { loading = it }, setLoadingMore = { loadingMore = it },
                    setError = { error = it }, setFallback = { usedFallbackLocation = it },
                    setHasMore = { hasMore = it }, setWeatherNote = { weatherNote = it },
                    setSort = { sort = it }, setPage = { page = it },
                    setResultsScreen = { screen = Screen.Results },
                    appendResults = { results = results + it },
                    sortValue = sort, pageValue = page + 1
                )
            },
            onEditFilters = { screen = Screen.Filters },
            onOpenDetail = { screen = Screen.Detail(it) }
        )
        is Screen.Detail -> DetailScreen(
            activity = s.activity,
            onBack = { screen = Screen.Results }
        )
    }
}

/**
 * Launches one search coroutine in the composable's scope and reports every outcome only through
 * the setter lambdas. pageValue 1 replaces the list and uses the loading flag. Higher pages append
 * and use loadingMore, so the results screen can show the two states separately.
 */
private fun runSearch(
    scope: CoroutineScope,
    context: Context,
    serverUrl: String,
    filters: Filters,
    prefs: SharedPreferences,
    lastLocation: Pair<Double, Double>?,
    setLocation: (Pair<Double, Double>?) -> Unit,
    setResults: (List<ActivityItem>) -> Unit,
    setLoading: (Boolean) -> Unit,
    setLoadingMore: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    setFallback: (Boolean) -> Unit,
    setHasMore: (Boolean) -> Unit,
    setWeatherNote: (String?) -> Unit,
    setSort: (String) -> Unit,
    setPage: (Int) -> Unit,
    setResultsScreen: () -> Unit,
    appendResults: (List<ActivityItem>) -> Unit,
    sortValue: String,
    pageValue: Int
) {
    scope.launch {
        setError(null)
        if (pageValue == 1) setLoading(true) else setLoadingMore(true)
        try {
            // Manual mode applies only when GPS is off and the query is non-blank. A blank query
            // with GPS off still uses the device position.
            val (lat, lng, source) = if (!filters.useGps && filters.placeQuery.isNotBlank()) {
                val geo = Api.geocode(serverUrl, filters.placeQuery)
                // When no place is found, an error is shown and the coroutine returns early. The
                // finally block still clears the loading flags, and the earlier results, page and
                // fallback flag stay as they were.
                if (geo == null) {
                    setError(
                        "Lieu introuvable : « ${filters.placeQuery} ». " +
                            "Essaie avec le nom de la commune."
                    )
                    return@launch
                }
                setFallback(false)
                Triple(geo.lat, geo.lng, "manuel")
            } else {
                Log.d("Proximeur", "getLocation start")
                // Only a fresh non-null fix is stored through setLocation. A null result is not
                // cached, so the next search tries getLocation again.
                val fromGps = lastLocation ?: getLocation(context)?.also(setLocation)
                // The flag is true exactly when the fallback coordinates are used. The source
                // stays "gps" in that case.
                setFallback(fromGps == null)
                Triple(fromGps?.first ?: FALLBACK_LAT, fromGps?.second ?: FALLBACK_LNG, "gps")
            }
            Log.d("Proximeur", "location=$lat,$lng ($source) -> POST $serverUrl")
            val response = Api.search(serverUrl, buildRequest(filters, lat, lng, sortValue, pageValue, source))
            Log.d("Proximeur", "api ok: ${response.results.size} résultats")
            // Filters are persisted only after the API call succeeds, so a failed search leaves
            // the previously saved filters in place.
            prefs.edit().putString(
                "filters",
                prefsJson.encodeToString(Filters.serializer(), filters)
            ).apply()
            // page 1 : remplace la liste ; pages suivantes : ajout à la suite
            if (pageValue == 1) setResults(response.results) else appendResults(response.results)
            setHasMore(response.has_more)
            setWeatherNote(response.weather_note)
            // Sort and page are committed after the results. If the request throws, they keep
            // their old values and a retry asks for the same page.
            setSort(sortValue)
            setPage(pageValue)
            setResultsScreen()
        } catch (e: Exception) {
            // This also catches errors thrown by the geocoding call. The shown message falls back
            // to "erreur réseau" when the exception has no message.
            Log.e("Proximeur", "erreur recherche", e)
            setError(
                "Impossible d'obtenir les résultats : ${e.message ?: "erreur réseau"}. " +
                    "Vérifie que le serveur est lancé et que l'adresse est bonne (Réglages)."
            )
        } finally {
            // Both flags are cleared whichever one was set, including after the early return for
            // an unknown place.
            setLoading(false)
            setLoadingMore(false)
        }
    }
}

/**
 * Decides how a page-1 search starts from the filters screen with the current sort. A manual place
 * skips all permission handling. Otherwise the search runs at once only if coarse location is
 * already granted, and if not, permission is requested and the launcher callback in AppRoot runs
 * the search.
 */
private fun onSearchClicked(
    context: Context,
    permissionLauncher: ActivityResultLauncher<Array<String>>,
    filters: Filters,
    scope: CoroutineScope,
    sort: String,
    prefs: SharedPreferences,
    lastLocation: Pair<Double, Double>?,
    setLocation: (Pair<Double, Double>?) -> Unit,
    setResults: (List<ActivityItem>) -> Unit,
    setLoading: (Boolean) -> Unit,
    setLoadingMore: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    setFallback: (Boolean) -> Unit,
    setHasMore: (Boolean) -> Unit,
    setWeatherNote: (String?) -> Unit,
    setSort: (String) -> Unit,
    setPage: (Int) -> Unit,
    setResultsScreen: () -> Unit,
    appendResults: (List<ActivityItem>) -> Unit,
    serverUrl: String
) {
    if (!filters.useGps && filters.placeQuery.isNotBlank()) {
        runSearch(
            scope = scope, context = context, serverUrl = serverUrl,
            filters = filters, prefs = prefs, lastLocation = lastLocation,
            setLocation = setLocation, setResults = setResults, setLoading = setLoading,
            setLoadingMore = setLoadingMore, setError = setError, setFallback = setFallback,
            setHasMore = setHasMore, setWeatherNote = setWeatherNote, setSort = setSort,
            setPage = setPage, setResultsScreen = setResultsScreen, appendResults = appendResults,
            sortValue = sort, pageValue = 1
        )
        return
    }
    // Only coarse permission is checked here, although getLocation accepts either fine or coarse.
    val hasCoarse = ContextCompat.checkSelfPermission(
        context, Manifest.permission.ACCESS_COARSE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED
    if (hasCoarse) {
        runSearch(
            scope = scope, context = context, serverUrl = serverUrl,
            filters = filters, prefs = prefs, lastLocation = lastLocation,
            setLocation = setLocation, setResults = setResults, setLoading = setLoading,
            setLoadingMore = setLoadingMore, setError = setError, setFallback = setFallback,
            setHasMore = setHasMore, setWeatherNote = setWeatherNote, setSort = setSort,
            setPage = setPage, setResultsScreen = setResultsScreen, appendResults = appendResults,
            sortValue = sort, pageValue = 1
        )
    } else {
        // Both permissions are requested together. No search runs here; it starts from the
        // launcher's result callback whatever the user answers.
        permissionLauncher.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        )
    }
}
