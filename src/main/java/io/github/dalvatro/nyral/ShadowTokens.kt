/*
 * Shadow of a theme in dp: elevation and blur radius; zeros mean a flat look.
 */
package io.github.dalvatro.nyral

data class ShadowTokens(val elevation: Int, val blur: Int)
