/*
 * Serializable latitude and longitude pair whose source defaults to gps when omitted.
 */
package com.cynezo.app

import kotlinx.serialization.Serializable

@Serializable
data class ApiLocation(
    val lat: Double,
    val lng: Double,
    val source: String = "gps",
)
