/*
 * Formats one argument of a JSON object as "key = value", using opt so a missing key prints null.
 */
package io.github.dalvatro.nyral

import org.json.JSONObject

/** Build a one-line "key = value" for a single arg key. */
internal class ToolDisplayArgLine(private val jo: JSONObject) {
    operator fun invoke(k: String): CharSequence = "$k = ${jo.opt(k)}"
}
