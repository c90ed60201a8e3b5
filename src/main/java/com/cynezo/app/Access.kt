/*
 * Serializable access details; any field missing from decoded input takes its default.
 */
package com.cynezo.app

import kotlinx.serialization.Serializable

@Serializable
data class Access(
    val known: Boolean = true,
    val reservation: String = "non",
    val conditions: List<String> = emptyList(),
    val restrictions: List<String> = emptyList(),
)
