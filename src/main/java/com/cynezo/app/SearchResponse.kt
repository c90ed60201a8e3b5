/*
 * Holds one decoded page of activity results; every field has a default, so input missing any key
 * still decodes.
 */
package com.cynezo.app

import kotlinx.serialization.Serializable

@Serializable
data class SearchResponse(
    val page: Int = 1,
    val has_more: Boolean = false,
    val results: List<ActivityItem> = emptyList(),
    val weather_note: String? = null,
)
