/*
 * Shows a form that keeps no state of its own. Each control reads the given Filters and reports a
 * change by passing a copy with one field changed to onFiltersChange. The caller must pass that
 * copy back in for the screen to update. The private Choices helper draws a title and a wrapping
 * row of chips. Single-choice groups mark a chip as selected by equality, and multi-choice groups
 * by set membership. Search and the server address go through their own callbacks.
 */
package com.cynezo.app

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Écran des filtres, des réglages (adresse du serveur) et de la recherche.
 */
@Composable
fun FiltersScreen(
    filters: Filters,
    onFiltersChange: (Filters) -> Unit,
    serverUrl: String,
    onServerUrlChange: (String) -> Unit,
    loading: Boolean,
    error: String?,
    onSearch: () -> Unit,
) {
    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Adultes : ${filters.adults}", Modifier.weight(1f))
            // The minus button is disabled at zero, so the adult count never goes below 0. Plus
            // has no upper limit.
            OutlinedButton(
                onClick = { onFiltersChange(filters.copy(adults = filters.adults - 1)) },
                enabled = filters.adults > 0,
            ) { Text("−") }
            OutlinedButton(onClick = { onFiltersChange(filters.copy(adults = filters.adults + 1)) }) {
                Text("+")
            }
        }
        // Children's ages are kept as the raw strings between commas, with no trimming or number
        // check, so "4, x" is stored as "4" and " x". Turning them into ages is left to the
        // request builder. An empty field gives an empty list, not a list holding one empty
        // string.
        OutlinedTextField(
            value = filters.childrenAges.joinToString(","),
            onValueChange = {
                onFiltersChange(filters.copy(childrenAges = if (it.isEmpty()) emptyList() else it.split(",")))
            },
            label = { Text("Âges des enfants (ex. 4, 10)") },
            modifier = Modifier.fillMaxWidth(),
        )
        Choices("Quand ?", listOf("maintenant", "aujourd'hui", "demain", "week-end"), { it == filters.moment }) {
            onFiltersChange(filters.copy(moment = it))
        }
        // toggled returns a new set: tapping "vélo" with {"voiture"} gives {"voiture", "vélo"},
        // and tapping it again removes it.
        Choices(
            "Transports", listOf("voiture", "vélo", "marche", "transports en commun"),
            { it in filters.transports },
        ) { onFiltersChange(filters.copy(transports = toggled(filters.transports, it))) }
        // The durations are strings, compared with maxTravelMin turned into text. The clicked one
        // is parsed back with toInt, which cannot fail because only these four values are offered.
        Choices(
            "Trajet maximum", listOf("15", "30", "45", "60"), { it == filters.maxTravelMin.toString() },
            { "$it min" },
        ) { onFiltersChange(filters.copy(maxTravelMin = it.toInt())) }
        Choices("Envies", listOf("nature", "culture", "sport", "jeux", "détente"), { it in filters.styles }) {
            onFiltersChange(filters.copy(styles = toggled(filters.styles, it)))
        }
        // Tapping the selected intensity again stores null and clears the choice. Tapping another
        // value replaces it. The budget chips below work the same way.
        Choices("Intensité", listOf("calme", "modérée", "sportive"), { it == filters.intensity }) {
            onFiltersChange(filters.copy(intensity = it.takeIf { it != filters.intensity }))
        }
        // Budget keys are the strings "0", "20" and "50". "0" is labelled "Gratuit" and the others
        // "Jusqu'à N €".
        Choices(
            "Budget", listOf("0", "20", "50"), { it == filters.budget },
            { if (it == "0") "Gratuit" else "Jusqu'à $it €" },
        ) { onFiltersChange(filters.copy(budget = it.takeIf { it != filters.budget })) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Utiliser ma position", Modifier.weight(1f))
            Switch(checked = filters.useGps, onCheckedChange = { onFiltersChange(filters.copy(useGps = it)) })
        }
        // The place field is shown only when GPS is off. The typed placeQuery stays in the filters
        // while the field is hidden.
        if (!filters.useGps) {
            OutlinedTextField(
                value = filters.placeQuery,
                onValueChange = { onFiltersChange(filters.copy(placeQuery = it)) },
                label = { Text("Lieu de départ (commune)") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // While loading, the button is disabled and its label is replaced by a small spinner, so a
        // search cannot be started twice.
        Button(onClick = onSearch, enabled = !loading, modifier = Modifier.fillMaxWidth()) {
            if (loading) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            else Text("Rechercher")
        }
        Text("Réglages", style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(
            value = serverUrl,
            onValueChange = onServerUrlChange,
            label = { Text("Adresse du serveur") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/** Ajoute la valeur si elle manque, la retire sinon. */
private fun toggled(values: Set<String>, value: String): Set<String> =
    if (value in values) values - value else values + value

/** Un titre et une puce par valeur. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Choices(
    title: String,
    values: List<String>,
    isSelected: (String) -> Boolean,
    label: (String) -> String = { it },
    onClick: (String) -> Unit,
) {
    // label defaults to the value itself. The trailing lambda at each call site is onClick and
    // receives the raw value, not the label.
    Text(title, style = MaterialTheme.typography.titleSmall)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        values.forEach { value ->
            FilterChip(selected = isSelected(value), onClick = { onClick(value) }, label = { Text(label(value)) })
        }
    }
}
