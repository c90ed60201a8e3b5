/*
 * Serializable budget record that defaults to type gratuit, null amount and note, and known true.
 */
package com.cynezo.app

import kotlinx.serialization.Serializable

@Serializable
data class Budget(
    val type: String = "gratuit",
    val amount_eur: Double? = null,
    val note: String? = null,
    val known: Boolean = true,
)
