/*
 * Holds four Float values named title, body, sub and hint.
 */
package io.github.dalvatro.nyral

data class TypeTokens(val title: Float, val body: Float, val sub: Float, val hint: Float)
