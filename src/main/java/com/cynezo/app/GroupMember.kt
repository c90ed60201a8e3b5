package com.cynezo.app

import kotlinx.serialization.Serializable

/**
 * Un membre du groupe. [age] est facultatif.
 */
@Serializable
data class GroupMember(val role: String, val age: Int? = null)
