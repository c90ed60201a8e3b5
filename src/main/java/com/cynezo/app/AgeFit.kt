package com.cynezo.app

import kotlinx.serialization.Serializable

/**
 * Tranche d'âge conseillée ; chaque borne peut manquer.
 */
@Serializable
data class AgeFit(val min_age: Int? = null, val max_age: Int? = null)
