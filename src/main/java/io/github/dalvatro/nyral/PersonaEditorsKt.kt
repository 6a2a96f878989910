/* Save button of the personality screen: stores the AI name and persona in PersonaConfig. */
@file:JvmName("PersonaEditorsKt")
package io.github.dalvatro.nyral

import android.view.View
import android.widget.Toast

fun onEditorClick(act: PersonalityActivity, v: View) {
    PersonaConfig.save(act.nameEdit.text.toString(), act.personaEdit.text.toString())
    Toast.makeText(act, R.string.persona_toast_saved, Toast.LENGTH_SHORT).show()
    act.finish()
}
