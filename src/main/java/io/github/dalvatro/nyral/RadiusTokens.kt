/*
 * Corner radii of a theme in dp: cards, inputs, buttons, bubbles, chips and sheets.
 */
package io.github.dalvatro.nyral

data class RadiusTokens(val card: Int, val input: Int, val button: Int, val bubble: Int, val chip: Int, val sheet: Int)
