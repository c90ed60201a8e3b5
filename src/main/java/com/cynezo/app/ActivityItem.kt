/*
 * Holds one activity record for kotlinx.serialization; only id and name are required, so input
 * lacking any other key still decodes with the defaults below.
 */
package com.cynezo.app

import kotlinx.serialization.Serializable

/**
 * Property names are the serialized keys, so renaming duration_min or booking_url changes the
 * expected format; absent nested objects fall back to their no-argument constructors.
 */
@Serializable
data class ActivityItem(
    val id: String,
    val name: String,
    val description: String = "",
    val styles: List<String> = emptyList(),
    val intensity: String? = null,
    val setting: String? = null,
    val location: ActivityLocation = ActivityLocation(),
    val travel: Travel? = null,
    val duration_min: Int? = null,
    val difficulty: String? = null,
    val budget: Budget = Budget(),
    val age_fit: AgeFit = AgeFit(),
    val access: Access = Access(),
    val booking_url: String? = null,
    val source: Source = Source(),
    val verified: Boolean = false
)
