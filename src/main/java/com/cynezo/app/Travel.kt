/*
 * Serializable travel record with a mode string, optional minutes and optional distance.
 */
package com.cynezo.app

import kotlinx.serialization.Serializable

/**
 * Keys missing when decoding fall back to these defaults.
 */
@Serializable
data class Travel(
    val mode: String = "voiture",
    val minutes: Int? = null,
    val distance_km: Double? = null
)
