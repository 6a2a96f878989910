/*
 * Keeps a small number of muted, looping inline video players alive in the chat list.
 * videoLoopBubble builds a bubble for a user message that holds exactly one video attachment and
 * nothing else. It takes an ExoGate slot, adds its player to sBubblePlayers and stores a kill hook
 * in sBubbleKillHooks. reconcileVideoBubbles plays up to ExoGate.INLINE_MAX of the pure-video rows
 * whose centers lie in the visible band, kills every other registered player and schedules rebinds
 * for chosen rows that have no player yet. A detached bubble pauses, returns its slot and dies
 * after ten seconds unless it is attached again.
 */
package io.github.dalvatro.nyral

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.regex.Pattern

fun MainActivity.reconcileVideoBubbles(rv: RecyclerView) {
    // While scrolling nothing is played or killed; only a call made with sScrolling false does any
    // work.
    if (sScrolling) return
    val lm = rv.layoutManager as? LinearLayoutManager ?: return
    var first = lm.findFirstVisibleItemPosition()
    val lastVis = lm.findLastVisibleItemPosition()
    var last = lastVis
    // Near the bottom, also consider the last rows of the list
    if (last >= chatRows.lastIndex - 2) last = chatRows.lastIndex
    // findFirstVisibleItemPosition gives -1 when nothing is laid out, so an empty list stops here.
    if (first < 0 || last < first) return
    Log.d("ReconcileV", "trigger first=$first last=$last lastVis=$lastVis count=${chatRows.size} sScrolling=$sScrolling sBatchLoad=$sBatchLoad players=${UiExoKt.getSBubblePlayers().size} gate=${ExoGate.INSTANCE.getINLINE_MAX()}")
    val rvLoc = IntArray(2); rv.getLocationInWindow(rvLoc)
    val tb = IntArray(2); titleBar.getLocationInWindow(tb)
    val ib = IntArray(2); inputBar.getLocationInWindow(ib)
    // Visible band between the title bar and the input bar, relative to the list
    val topBound = (tb[1] + titleBar.height - rvLoc[1]).toFloat().coerceAtLeast(0f)
    val bottomBound = (ib[1] - rvLoc[1]).toFloat().coerceAtLeast(0f)
    // If the bars overlap or cover the whole list, no row could pass, so nothing changes.
    if (bottomBound <= topBound) return
    val withPlayer = mutableListOf<Pair<Int, ExoPlayer?>>()
    for (pos in first..last) {
        val row = chatRows.getOrNull(pos)
        if (row !is ChatRow.User) continue
        val c = row.content
        if (!isPureVideoMsg(c)) continue
        val vh = rv.findViewHolderForAdapterPosition(pos)
        if (vh == null) { Log.d("ReconcileV", "cand pos=$pos vh=null"); continue }
        val iv = vh.itemView
        val ivLoc = IntArray(2); iv.getLocationInWindow(ivLoc)
        // The center is converted to list coordinates like the bounds: a row at window y 500 and
        // 200 tall, in a list at window y 100, gives 500 + 100 - 100 = 500.
        val centerY = ivLoc[1] + iv.height / 2f - rvLoc[1]
        val pass = centerY >= topBound && centerY <= bottomBound
        Log.d("ReconcileV", "cand pos=$pos center=$centerY top=$topBound bottom=$bottomBound pass=$pass")
        if (!pass) continue
        // A null player marks a row that qualifies but has no live player yet; it still takes a
        // slot below.
        val player = activePlayerOf(iv)
        withPlayer.add(pos to player)
    }
    val visiblePlayers = HashSet<ExoPlayer>()
    val pending = mutableListOf<Int>()
    var plays = 0
    for ((pos, playerOrNull) in withPlayer) {
        // Candidates are taken top to bottom, and rows without a player also count. With
        // INLINE_MAX 2 and rows A (no player), B and C, A is queued for a rebind, B plays and C's
        // player is killed.
        if (plays >= ExoGate.INSTANCE.getINLINE_MAX()) break
        plays++
        val p = playerOrNull
        if (p != null) visiblePlayers.add(p) else pending.add(pos)
    }
    // Iterates over a copy because a kill hook removes its player from sBubblePlayers; players
    // without a hook are skipped.
    for (p in UiExoKt.getSBubblePlayers().toList()) if (p !in visiblePlayers) UiExoKt.getSBubbleKillHooks()[p]?.invoke()
    for (p in visiblePlayers) try { p.play() } catch (e: Exception) {}
    if (pending.isNotEmpty()) {
        Log.d("ReconcileV", "pending=$pending")
        var i = 0
        for (pos in pending) {
            // Rebind rows that should play but have no player yet, staggered by 120 ms
            rv.postDelayed(ActionRunnable(this, pos, rv, 10), i * 120L)
            i++
        }
    }
}

/**
 * Returns null when the message or file does not qualify, or when no player slot is free.
 */
fun MainActivity.videoLoopBubble(content: String, isUser: Boolean, contentWidth: Int): View? {
    if (!isUser) return null
    val attRegex = Pattern.compile("\\[.+?\\]\\(att://([^)]+)\\)")
    val all = "\\[.+?\\]\\(att://[^)]+\\)".toRegex().findAll(content).toList()
    // Exactly one attachment link is required; zero or several return null.
    if (all.size != 1) return null
    val textOnly = Pattern.compile("\\[.+?\\]\\(att://[^)]+\\)").matcher(content).replaceAll("").trim()
    // Any other text, or a link label without the expected prefix, disqualifies the message.
    if (textOnly.isNotEmpty() || !all[0].value.startsWith("[视频:")) return null
    val m = attRegex.matcher(content)
    if (!m.find()) return null
    val name = m.group(1) ?: return null
    val f = AttachmentStore.fileOf(this, name) ?: return null
    // Only files up to 60 MB are played inline
    if (!f.exists() || f.length() <= 0 || f.length() > 62914560L) return null
    if (!AttachmentStore.mimeOf(this, name).startsWith("video/")) return null

    // Box is 16:9 of the content width: a width of 640 gives 360, capped at dp(340) and at least
    // dp(60); the width is at least dp(80).
    val maxH = dp(340)
    val idealH = (contentWidth * 9) / 16
    val boxW = contentWidth.coerceAtLeast(dp(80))
    val boxH = idealH.coerceAtMost(maxH).coerceAtLeast(dp(60))


    if (UiExoKt.getSBubblePlayers().size >= ExoGate.INSTANCE.getINLINE_MAX() || sScrolling || sBatchLoad) return null
    // A fresh token identifies this bubble's slot, so it can release the slot and acquire it again
    // later.
    val gateToken = Any()
    if (!ExoGate.INSTANCE.tryAcquire(gateToken)) return null

    // These locals are shared by the closures below. deadFile is never reset once set.
    // releasePendingFile means the watchdog is armed. gateReleasedFile ensures the slot is
    // returned only once. exoReleasedFile tells a later attach to show a thumbnail.
    var ffFile = f
    lateinit var exoFile: ExoPlayer
    var pvFile: PlayerView? = null
    var deadFile = false
    var releasePendingFile = true
    var releaseHandlerFile: Handler? = null
    var gateReleasedFile = false
    var exoReleasedFile = false
    try {
        exoFile = ExoPlayer.Builder(this).build()
        exoFile.setMediaItem(MediaItem.fromUri(Uri.fromFile(ffFile)))
        exoFile.repeatMode = Player.REPEAT_MODE_ALL
        exoFile.volume = 0f
        exoFile.prepare()
    } catch (e: Exception) {
        // If build itself threw, exoFile is uninitialized and this access throws too; the inner
        // catch absorbs it.
        try { exoFile.release() } catch (ignored: Exception) {}
        ExoGate.INSTANCE.release(gateToken)
        return null
    }
    // Removing before adding keeps one entry for this player.
    UiExoKt.getSBubblePlayers().remove(exoFile); UiExoKt.getSBubblePlayers().add(exoFile)


    val pv = (LayoutInflater.from(this).inflate(R.layout.video_bubble_view, null) as PlayerView)
    pvFile = pv
    pv.player = exoFile
    pv.layoutParams = FrameLayout.LayoutParams(-1, -1, Gravity.CENTER)

    releaseHandlerFile = Handler(Looper.getMainLooper())

    val apply = FrameLayout(this).apply {
        layoutParams = LinearLayout.LayoutParams(boxW, boxH).apply {
            topMargin = dp(8); gravity = if (isUser) Gravity.END else Gravity.START
        }
        background = rounded(dp(14), if (isUser) BUBBLE_USER else BUBBLE_AI)
        tag = "nyral_no_float_alpha"
        clipToOutline = true
        addView(pv)
        setOnClickListener { openAttachmentPreview(listOf(name), 0) }
        val thisApply = this

        // Releases the player and the gate for good; an attached bubble falls back to a thumbnail
        val killSelf: () -> Unit = {
            if (!deadFile) {
                deadFile = true
                releasePendingFile = false
                // Cancels the pending watchdog so it cannot run killSelf again.
                releaseHandlerFile?.removeCallbacksAndMessages(null)
                UiExoKt.getSBubbleKillHooks().remove(exoFile)
                UiExoKt.getSBubblePlayers().remove(exoFile)
                try { exoFile.release() } catch (e: Exception) {}
                try { pvFile?.player = null } catch (e: Exception) {}
                if (!gateReleasedFile) { gateReleasedFile = true; ExoGate.INSTANCE.release(gateToken) }
                exoReleasedFile = true

                // A detached bubble is not redrawn now; the attach listener swaps in the thumbnail
                // later because exoReleasedFile is set.
                if (thisApply.isAttachedToWindow) {
                    val ffDegrade = ffFile
                    val existingThumb = peekVideoThumb(ffDegrade)
                    // With no cached thumbnail, decoding starts in the background and a
                    // transparent image fills the box for now.
                    if (existingThumb == null) decodeVideoThumbnailBg(ffDegrade, thisApply.resources.displayMetrics.density, this@videoLoopBubble)
                    val thumbImg = ImageView(this@videoLoopBubble).apply {
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        if (existingThumb != null) setImageBitmap(existingThumb) else setBackgroundColor(0x00000000)
                    }
                    thisApply.removeAllViews(); thisApply.addView(thumbImg, FrameLayout.LayoutParams(-1, -1))
                }
            }
        }
        // Kills the bubble if it is still waiting for release when this fires
        val watchdog = Runnable { if (releasePendingFile) killSelf() }
        val attachListener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // Reattaching within the ten seconds cancels the watchdog and keeps the player.
                if (releasePendingFile) { releasePendingFile = false; releaseHandlerFile?.removeCallbacksAndMessages(null) }
                if (exoReleasedFile) {
                    val ffDegrade = ffFile

                    val existingThumb = peekVideoThumb(ffDegrade)
                    if (existingThumb == null) decodeVideoThumbnailBg(ffDegrade, thisApply.resources.displayMetrics.density, this@videoLoopBubble)
                    val thumbImg = ImageView(this@videoLoopBubble).apply {
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        if (existingThumb != null) setImageBitmap(existingThumb) else setBackgroundColor(0x00000000)
                    }
                    thisApply.removeAllViews(); thisApply.addView(thumbImg, FrameLayout.LayoutParams(-1, -1))
                    return
                }
                if (gateReleasedFile) {
                    // The slot was given up on detach; if it cannot be regained, the bubble dies
                    // instead of exceeding the limit.
                    if (!ExoGate.INSTANCE.tryAcquire(gateToken)) { killSelf(); return }
                    gateReleasedFile = false
                }
                UiExoKt.getSBubblePlayers().remove(exoFile); UiExoKt.getSBubblePlayers().add(exoFile)
                UiExoKt.getSBubbleKillHooks()[exoFile] = killSelf
                // While scrolling the player is registered but left paused until a reconcile call
                // plays it.
                if (!sScrolling) { try { exoFile.play() } catch (e: Exception) {} }
            }
            override fun onViewDetachedFromWindow(v: View) {
                if (deadFile) return
                // The player is kept for ten seconds after detach so a quick reattach can reuse
                // it.
                try { exoFile.pause() } catch (e: Exception) {}
                UiExoKt.getSBubblePlayers().remove(exoFile)
                UiExoKt.getSBubbleKillHooks().remove(exoFile)
                if (!gateReleasedFile) { gateReleasedFile = true; ExoGate.INSTANCE.release(gateToken) }
                releasePendingFile = true
                releaseHandlerFile?.postDelayed(watchdog, 10_000)
            }
        }
        addOnAttachStateChangeListener(attachListener)

        // The watchdog is armed at creation too, so a bubble that is never attached within ten
        // seconds is released.
        releasePendingFile = true
        releaseHandlerFile!!.postDelayed(watchdog, 10_000)

        // The hook lets reconcileVideoBubbles kill this bubble when it leaves the visible set.
        UiExoKt.getSBubbleKillHooks()[exoFile] = killSelf
    }
    return apply
}

fun runDelayedReconcile(act: MainActivity, pos: Int, rv: RecyclerView) {
    // State may change during the delay, so the limit, the scroll flag and the row
    // type are checked again when the callback runs.
    if (sScrolling || UiExoKt.getSBubblePlayers().size >= ExoGate.INSTANCE.getINLINE_MAX()) return
    val row = act.chatRows.getOrNull(pos)
    if (row is ChatRow.User && act.isPureVideoMsg(row.content)) {
        val vh = rv.findViewHolderForAdapterPosition(pos) ?: return
        val iv = vh.itemView
        // Only a row still lacking a live player view is re-bound, which gives the
        // adapter a chance to build a fresh bubble.
        if (!act.hasActivePlayerView(iv)) act.chatAdapter.notifyItemChanged(pos)
    }
}
