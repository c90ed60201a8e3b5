/*
 * Tests buildRequest: how the group is built from adults and children's ages, and how filters map
 * to the server's field names.
 */
package com.cynezo.app

import org.junit.Assert.assertEquals
import org.junit.Test

class BuildRequestTest {
    @Test
    fun oneMemberPerAdultAndPerValidChildAge() {
        // Ages are trimmed and entries that are not numbers are dropped: " 4 " gives 4, while
        // "abc" and "" add no member. Adults come before children.
        val request = buildRequest(Filters(adults = 2, childrenAges = listOf(" 4 ", "10", "abc", "")), 45.0, 5.0, "distance", 1)
        val (adult, child) = "adulte" to "enfant"
        assertEquals(listOf(GroupMember(adult), GroupMember(adult), GroupMember(child, 4), GroupMember(child, 10)), request.group)
    }

    @Test
    fun filtersGoUnderTheServerNamesAndTransportsAreNeverEmpty() {
        // With no transport chosen, the request still names "voiture" as the transport and the
        // only allowed mode. The sixth argument, "manuel", becomes the location source.
        val filters = Filters(adults = 0, moment = "demain", transports = emptySet(), maxTravelMin = 45, budget = "20")
        val request = buildRequest(filters, 45.1, 5.2, "budget", 3, "manuel")
        assertEquals(emptyList<GroupMember>(), request.group)
        assertEquals(ApiLocation(45.1, 5.2, "manuel"), request.location)
        assertEquals(listOf("demain", "voiture", "45", "20"), with(request) { listOf(target_date, transport, "$max_travel_minutes", max_budget_eur) })
        assertEquals(listOf("voiture"), request.allowed_modes)
    }
}
