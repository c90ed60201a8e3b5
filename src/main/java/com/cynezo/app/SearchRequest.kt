/*
 * Carries the parameters of a search as a serializable data class, so kotlinx.serialization maps
 * its snake_case property names directly to keys.
 */
package com.cynezo.app

import kotlinx.serialization.Serializable

/**
 * Only location lacks a default, so it is the one required field when decoding.
 */
@Serializable
data class SearchRequest(
    val location: ApiLocation,
    val group: List<GroupMember> = emptyList(),
    val target_date: String = "maintenant",
    val duration: String? = null,
    val transport: String = "voiture",
    val allowed_modes: List<String> = listOf("voiture"),
    val max_travel_minutes: Int = 30,
    val styles: List<String> = emptyList(),
    val intensity: String? = null,
    val setting: String? = null,
    val max_budget_eur: String? = null,
    val accessibility: List<String> = emptyList(),
    val sort: String = "distance",
    val page: Int = 1,
    val exclude_ids: List<String> = emptyList(),
)
