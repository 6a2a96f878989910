/* Avatar card of the personality screen: picks the AI avatar from the album. */
@file:JvmName("PersonaUiKt")
package io.github.dalvatro.nyral

import android.view.View

fun onPersonaClick(act: PersonalityActivity, v: View) {
    UserProfileActivity.pickAlbum(act, PersonalityActivity.REQ_ALBUM)
}
