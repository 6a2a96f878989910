package io.github.dalvatro.nyral

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast

/**
 * The "Version" page: a title bar with a Refresh icon, the status row, the channel
 * picker + Download, the release notes body of the latest release, then the
 * version-history archive (expandable) and a footer.
 *
 * Caching: a successful check is reused on re-entry and silently re-checked only
 * once it's older than an hour. Refresh forces a new check and spins the icon
 * until it lands.
 */
class UpdateActivity : Activity() {

    /**
     * Rebuilt from scratch by every render(), so onCreate must assign it before the first render()
     * call.
     */
    internal lateinit var column: LinearLayout
    private var scrollView: ScrollView? = null
    private var refreshBtn: ImageView? = null
    private var spinAnim: ObjectAnimator? = null
    /** Releases the user has expanded in the history list (session-only). */
    internal val expanded = HashSet<String>()
    /**
     * Guards against overlapping checks: refresh() returns at once while it is true, and onStart
     * skips its stale re-check.
     */
    internal var loading = false
    private var snapshot: UpdateChecker.Snapshot? = null
    private var cacheAt = 0L // epoch ms of the last successful check
    private var failed = false
    /**
     * Holds "0" until onCreate reads the installed version; render() compares the latest tag
     * against it.
     */
    internal var current = "0"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        current = UpdateChecker.currentVersion(this)

        val root = Ui.pageRoot(this)
        root.addView(Ui.titleBar(this, getString(R.string.upd_title)) {
            val icon = ImageView(this).apply {
                setImageResource(R.drawable.lucide_refresh_cw)
                setColorFilter(Ui.TEXT)
                setPadding(dp(12), dp(8), dp(12), dp(8))
                // Passes force = true, so a tap always starts a new check even when the cache is
                // under an hour old.
                setOnClickListener { refresh(true) }
            }
            refreshBtn = icon
            it.addView(icon)
        })

        val scroll = ScrollView(this).apply { isFillViewport = true }
        scrollView = scroll
        column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(12), dp(4), dp(12), dp(32))
        }
        scroll.addView(column, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Zero height with weight 1 makes the scroll area take all the height left below the title
        // bar.
        root.addView(scroll, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)

        // readCache yields the snapshot with its check time; showing it first lets cached content
        // appear before any network result.
        UpdateChecker.readCache(this)?.let { snapshot = it.first; cacheAt = it.second }
        render()
        // Unforced, so a cache under an hour old only re-renders and no check starts.
        refresh()
    }

    override fun onStart() {
        super.onStart()
        // Stale-on-entry: re-check silently if the cache is over an hour old.
        if (!loading && cacheAt > 0L && System.currentTimeMillis() - cacheAt > 3_600_000L)
            refresh()
    }

    // A failed intent shows a toast instead of crashing.
    internal fun openUrl(url: String) {
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            .onFailure {
                Toast.makeText(this, getString(R.string.about_17), Toast.LENGTH_SHORT).show()
            }
    }

    /**
     * Loads the version check. Unless [force], reuse a cached check that is under
     * an hour old. Otherwise the refresh icon spins until the check lands.
     */
    internal fun refresh(force: Boolean = false) {
        if (loading) return
        // Example: cacheAt at 10:00 and now 10:30 gives 1,800,000 ms, below 3,600,000, so the
        // cached page is reused without a check.
        if (!force && cacheAt > 0L && System.currentTimeMillis() - cacheAt < 3_600_000L) {
            render(); return
        }
        // Set before spin() and the first render(), so a second tap or onStart during the check is
        // ignored.
        loading = true; failed = false
        spin()
        render()
        UpdateChecker.refresh(this) { snap ->
            loading = false
            // On success both snapshot and time are replaced; on failure the old snapshot and
            // cacheAt stay, so an old cache is still shown and later entries still treat it as
            // stale.
            if (snap != null) { snapshot = snap; cacheAt = System.currentTimeMillis(); failed = false }
            else if (snapshot == null) failed = true
            render()
            stopSpin()
        }
    }

    internal fun render() {
        // Read before the views are removed, since clearing the column loses the scroll offset.
        val keep = scrollView?.scrollY ?: 0
        column.removeAllViews()
        val snap = snapshot
        val latestTag = snap?.let { UpdateChecker.latestVersion(it) }
        val latest = snap?.releases?.find { it.tag == latestTag }
        // Strictly greater: when the latest tag compares equal to current (0), no update is
        // reported.
        val hasUpdate = latestTag != null && UpdateChecker.compareVersion(latestTag, current) > 0
        buildStatus(snap, latestTag, hasUpdate)
        if (snap != null) buildChannels(latestTag, hasUpdate)
        if (latest != null) buildBody(latest)
        // A single release is already shown by buildBody, so history appears only with two or
        // more.
        if (snap != null && snap.releases.size > 1) buildHistory(snap, latestTag)
        buildFooter(snap)
        // Posted so the scroll runs after the new views are laid out; scrolling immediately could
        // be clamped by a column not yet measured.
        scrollView?.post(ActivityDispatchRunnable(this, keep, 2)) // stay put across re-render
    }

    /** Downloads a release's package for a channel, toasting whether it started. */
    internal fun doDownload(channel: UpdateChecker.Channel, tag: String) {
        // download reports whether the download started, which picks the toast text.
        val started = UpdateChecker.download(this, channel, tag)
        Toast.makeText(this,
            getString(if (started) R.string.upd_download_started else R.string.upd_download_failed),
            Toast.LENGTH_SHORT).show()
    }

    // ----- refresh-icon spin ----------------------------------------------

    private fun spin() {
        val icon = refreshBtn ?: return
        // Cancels any running animator first, so repeated calls never leave two rotations on the
        // icon.
        stopSpin()
        // One turn every 800 ms, repeating until stopSpin(); the linear interpolator keeps the
        // speed even across turns.
        spinAnim = ObjectAnimator.ofFloat(icon, View.ROTATION, 0f, 360f).apply {
            duration = 800
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            start()
        }
    }

    private fun stopSpin() {
        spinAnim?.cancel(); spinAnim = null
        // Cancel stops mid-turn, so rotation is reset to leave the icon upright.
        refreshBtn?.rotation = 0f
    }

    companion object {
        /** Posted from render (ActivityDispatchRunnable default kind) to restore the scroll. */
        @JvmStatic
        fun scrollToOffset(act: UpdateActivity, keep: Int) {
            act.scrollView?.scrollTo(0, keep)
        }
    }
}
