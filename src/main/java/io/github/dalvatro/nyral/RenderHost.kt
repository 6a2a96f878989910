/*
 * Hands the chat screen's Markwon instance and its render lock to other screens (the artifact
 * viewer). MainActivity fills both in onCreate; markwon stays null until then.
 */
package io.github.dalvatro.nyral

import io.noties.markwon.Markwon

object RenderHost {
    @Volatile var markwon: Markwon? = null
    @Volatile var renderLock: Any = Any()
}
