/*
 * Gives tests on MainActivity short helpers: wait for a text to appear, tap a node by its exact
 * text, or replace the text of a field found by part of its label. tap and type scroll to the node
 * first, so nodes below the visible part of a scrolling column can be reached.
 */
package com.cynezo.app

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.test.ext.junit.rules.ActivityScenarioRule

/** La règle de test qui lance [MainActivity], et ses gestes. */
typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * Passes as soon as any node contains the text as a substring. It fails after 10,000 ms.
 */
fun AppRule.waitForText(text: String) = waitUntil(10_000) {
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
}

fun AppRule.tap(text: String) {
    onNodeWithText(text).performScrollTo().performClick()
}

/**
 * The label is matched as a substring, so "Âges des enfants" finds the field whose label also
 * holds the "(ex. 4, 10)" example.
 */
fun AppRule.type(label: String, value: String) {
    onNodeWithText(label, substring = true).performScrollTo().performTextReplacement(value)
}
