/*
 * Who drives the browser window. toggleTakeover hands the page from the AI to the user (the page
 * then takes touches and the AI's actions pause) and back; handing back saves the site's login
 * through autoSaveCookie, since taking over is how the user logs in. runOnPage is what
 * ActivityRunnable posts to run a block on the UI thread once the WebView exists.
 */
package io.github.dalvatro.nyral

import android.widget.Toast

fun BrowserPage.toggleTakeover() {
    if (!open) return
    taken = !taken
    setBottomTakeoverVisible(false)
    if (!taken) saveCookiesNow()
    onTakeoverChange?.invoke(taken)
    refreshHamburger()
    Toast.makeText(act, act.getString(if (taken) R.string.br_taken_hint else R.string.br_returned_ai), Toast.LENGTH_SHORT).show()
}

fun runOnPage(page: BrowserPage, block: () -> Unit) {
    page.ensureLoad()
    block()
}
