/*
 * Holds a status string, two integers and detail text as one value.
 */
package io.github.dalvatro.nyral

data class JsCheckResult(val status: String, val vx: Int, val vy: Int, val detail: String)
