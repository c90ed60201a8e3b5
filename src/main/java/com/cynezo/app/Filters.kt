/*
 * Holds search criteria as an immutable value whose defaults mean one adult, leaving now by car,
 * within 30 minutes, using GPS.
 */
package com.cynezo.app

import kotlinx.serialization.Serializable

/**
 * When decoding, kotlinx.serialization fills any missing field with its default shown below.
 */
@Serializable
data class Filters(
  val adults: Int = 1,
  val childrenAges: List<String> = emptyList(),
  val moment: String = "maintenant",
  val transports: Set<String> = setOf("voiture"),
  val maxTravelMin: Int = 30,
  val styles: Set<String> = emptySet(),
  val intensity: String? = null,
  val budget: String? = null,
  val useGps: Boolean = true,
  val placeQuery: String = "",
)
