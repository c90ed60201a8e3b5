package com.cynezo.app

import kotlinx.serialization.Serializable

/**
 * Une adresse résolue par géocodage.
 *
 * @property lat Latitude décimale.
 * @property lng Longitude décimale.
 * @property label Libellé de l'adresse (vide par défaut).
 */
@Serializable
data class GeocodedPlace(
    val lat: Double,
    val lng: Double,
    val label: String = "",
)
