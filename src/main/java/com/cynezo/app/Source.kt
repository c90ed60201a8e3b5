/*
 * Describes a source by name with optional url and checked_on; all fields default when absent.
 */
package com.cynezo.app

import kotlinx.serialization.Serializable

@Serializable
data class Source(
    val name: String = "",
    val url: String? = null,
    val checked_on: String? = null,
)
