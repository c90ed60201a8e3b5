/*
 * Builds a scrollable page for one activity: a back button, the name, the description when it is
 * not empty, then one line of text per known field. The lines are collected first with
 * listOfNotNull, so a field that is null, or a list that is empty, adds no line. Budget, access
 * and verification always add a line. Travel and budget use travelText and budgetText, the same
 * helpers as the result cards, so both screens word these values the same way.
 */
package com.cynezo.app

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Fiche d'une activité : les champs renseignés, un par ligne, et le bouton « Retour ».
 */
@Composable
fun DetailScreen(activity: ActivityItem, onBack: () -> Unit) {
    val age = activity.age_fit
    val access = activity.access
    val source = activity.source
    // Age example: min_age 6 with max_age null gives "Âges : dès 6 ans". When both are null the
    // inner list is empty, takeIf returns null and the age line is left out. The source line
    // appears only when the source name is not empty, and the url and check date are added after
    // the name when present.
    val lines = listOfNotNull(
        activity.styles.takeIf { it.isNotEmpty() }?.let { "Envies : ${it.joinToString(", ")}" },
        activity.intensity?.let { "Intensité : $it" },
        activity.setting?.let { "Cadre : $it" },
        activity.location.address?.let { "Adresse : $it" },
        activity.travel?.let { "Trajet : ${travelText(it)}" },
        activity.duration_min?.let { "Durée : $it min" },
        activity.difficulty?.let { "Difficulté : $it" },
        "Budget : ${budgetText(activity.budget)}",
        listOfNotNull(age.min_age?.let { "dès $it ans" }, age.max_age?.let { "jusqu'à $it ans" })
            .takeIf { it.isNotEmpty() }?.let { "Âges : ${it.joinToString(" et ")}" },
        if (access.known) "Réservation : ${access.reservation}" else "Accès : non renseigné",
        access.conditions.takeIf { it.isNotEmpty() }?.let { "Conditions : ${it.joinToString(", ")}" },
        access.restrictions.takeIf { it.isNotEmpty() }?.let { "Restrictions : ${it.joinToString(", ")}" },
        activity.booking_url?.let { "Réserver : $it" },
        source.name.takeIf { it.isNotEmpty() }?.let { name ->
            "Source : " + listOfNotNull(name, source.url, source.checked_on?.let { "vue le $it" }).joinToString(", ")
        },
        if (activity.verified) "Informations vérifiées" else "Informations non vérifiées",
    )
    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        TextButton(onClick = onBack) { Text("Retour") }
        Text(activity.name, style = MaterialTheme.typography.headlineSmall)
        // An empty description is skipped so that no blank Text is drawn between the title and the
        // field lines.
        if (activity.description.isNotEmpty()) Text(activity.description)
        lines.forEach { Text(it) }
    }
}
