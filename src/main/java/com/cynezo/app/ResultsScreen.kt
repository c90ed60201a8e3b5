/*
 * Draws the result list and its controls from values held by the caller. Sort changes, load-more,
 * return to the filters and detail taps are passed back through callbacks. Each result is a
 * clickable card with its name, its travel when known and its budget. travelText and budgetText
 * are shared with the detail screen and format numbers in the French locale, so they use decimal
 * commas.
 */
package com.cynezo.app

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * Écran des résultats : la liste, la météo, l'avis de position de secours, le tri et « Voir plus ».
 */
@Composable
fun ResultsScreen(
    results: List<ActivityItem>,
    weatherNote: String?,
    usedFallbackLocation: Boolean,
    sort: String,
    hasMore: Boolean,
    loading: Boolean,
    loadingMore: Boolean,
    error: String?,
    onSortChange: (String) -> Unit,
    onLoadMore: () -> Unit,
    onEditFilters: () -> Unit,
    onOpenDetail: (ActivityItem) -> Unit,
) {
    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        TextButton(onClick = onEditFilters) { Text("Modifier les filtres") }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Trier par")
            // Each chip sends the server's sort key ("distance" or "budget") and shows the French
            // label. A chip is selected when its key equals sort.
            listOf("distance" to "Distance", "budget" to "Budget").forEach { (value, label) ->
                FilterChip(selected = sort == value, onClick = { onSortChange(value) }, label = { Text(label) })
            }
        }
        if (usedFallbackLocation) {
            Text("Position introuvable : les résultats partent d'une position par défaut.")
        }
        weatherNote?.let { Text("Météo : $it", color = MaterialTheme.colorScheme.primary) }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // While loading, a spinner takes the place of the "no results" message. Any results
        // already in the list are still drawn below it.
        if (loading) {
            CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
        } else if (results.isEmpty()) {
            Text("Aucune activité trouvée.")
        }
        results.forEach { item ->
            Card(Modifier.fillMaxWidth().clickable { onOpenDetail(item) }) {
                Column(Modifier.padding(12.dp)) {
                    Text(item.name, style = MaterialTheme.typography.titleMedium)
                    // travelText example: mode "vélo", 12 minutes, 3.4 km gives "12 min en vélo ·
                    // 3,4 km". Without minutes only the mode is shown, and without a distance the
                    // km part is dropped.
                    item.travel?.let { Text(travelText(it)) }
                    Text(budgetText(item.budget))
                }
            }
        }
        // "Voir plus" appears only when hasMore is true. While the next page loads, a spinner
        // replaces the button, so it cannot be pressed again.
        if (hasMore) {
            if (loadingMore) CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
            else Button(onClick = onLoadMore, modifier = Modifier.fillMaxWidth()) { Text("Voir plus") }
        }
    }
}

/** « 12 min en vélo · 3,4 km », selon ce qui est connu. */
fun travelText(travel: Travel): String = listOfNotNull(
    travel.minutes?.let { "$it min en ${travel.mode}" } ?: travel.mode,
    travel.distance_km?.let { String.format(Locale.FRANCE, "%.1f km", it) },
).joinToString(" · ")

/** « Gratuit », « 12,50 € » ou « Budget inconnu », suivi de la note éventuelle. */
fun budgetText(budget: Budget): String {
    // The order of the cases matters. An unknown budget wins over its type, "gratuit" wins over
    // any amount, and a paid budget with no amount reads "Payant". Example: 8.5 gives "8,50 €",
    // and a note is added after " — ".
    val amount = when {
        !budget.known -> "Budget inconnu"
        budget.type == "gratuit" -> "Gratuit"
        budget.amount_eur != null -> String.format(Locale.FRANCE, "%.2f €", budget.amount_eur)
        else -> "Payant"
    }
    return listOfNotNull(amount, budget.note).joinToString(" — ")
}
