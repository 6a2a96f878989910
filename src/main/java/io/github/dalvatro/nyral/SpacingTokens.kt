/*
 * Spacing steps of a theme in dp: page edge, card padding, gap between items and gap between
 * sections.
 */
package io.github.dalvatro.nyral

data class SpacingTokens(val page: Int, val card: Int, val item: Int, val section: Int)
