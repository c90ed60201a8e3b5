/*
 * Serializable location; every field is nullable and decodes to null when absent.
 */
package com.cynezo.app

import kotlinx.serialization.Serializable

@Serializable
data class ActivityLocation(
    val address: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
)
