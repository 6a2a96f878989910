/*
 * Applies the saved chat skin to MainActivity: the chat background layer, the title, input and
 * attach bars, the input pill, message bubble transparency and avatars. applyChatBackground is the
 * entry point: it sets bgLayer, then calls applyBarStyle, then recomputes msgBubbleAlpha and
 * pushes it to bubbles through refreshMsgAlphaOnBubbles, which walks view trees with
 * applyMsgAlpha. Bar drawables, msgBubbleAlpha, lastAvatarStamp and the view pools are activity
 * state shared between these functions. refreshChatAvatars works on its own and only acts when the
 * avatar stamp changes.
 */
package io.github.dalvatro.nyral

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import java.io.File

    /** 顶/底栏皮肤：按当前模式+透明度+背景设置。 */
    fun MainActivity.applyBarStyle() {
        // Does nothing until every bar view and bar drawable is initialised, so calling it before
        // the layout is built is harmless.
        if (!titleBarBgIsInit() || !inputBarBgIsInit() ||
            !inputBarIsInit() || !titleBarIsInit() || !inputIsInit()) {
            return
        }
        // 状态栏容器底跟随底栏透明度，但不低于 184
        fun syncToFollowers(activity: MainActivity, alpha: Int) {
            // The status wrap follows the bar alpha but never drops below 184; for example, a bar
            // alpha of 102 gives maxOf(102, 184) = 184.
            if (activity.statusWrapBgIsInit()) {
                activity.statusWrapBg.setColor(Ui.SURFACE)
                activity.statusWrapBg.alpha = maxOf(alpha, 184)
            }
        }
        // Modes other than "blur" and "alpha" give opaque bars; the slider maps linearly, so 40
        // becomes 40 * 255 / 100 = 102.
        val mode = ChatBackgroundActivity.loadBarMode(this)
        // 透明度滑块（0~100）→ 0~255 alpha
        val barAlpha = ChatBackgroundActivity.loadBarAlpha(this) * 255 / 100

                when (mode) {
                    "blur" -> {
                        // 模糊只在用自定义背景时才有图可用；无图时走下方的纯色分支。
                        val bgType = ChatBackgroundActivity.loadType(this)
                        val customFile = File(filesDir, "chat_bg_custom.png")
                        // A bitmap exists only for the custom type with an existing file; a decode
                        // failure or a null result falls through to the solid-colour code below.
                        val src: Bitmap? = if (bgType == "custom" && customFile.exists())
                            try { BitmapFactory.decodeFile(customFile.absolutePath) } catch (_: Exception) { null }
                        else null
                        if (src != null) {
                            val r = dp(16).toFloat()
                            val radAll = floatArrayOf(r, r, r, r, r, r, r, r)
                            // The radii pairs run top-left, top-right, bottom-right, bottom-left,
                            // so the input bar keeps only its top corners rounded and the attach
                            // row only its bottom ones, letting the two join into one rounded
                            // block.
                            val radTop = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
                            val radBottom = floatArrayOf(0f, 0f, 0f, 0f, r, r, r, r)
                            // Each bar gets its own BlurBarDrawable built from the same bitmap, so
                            // corner radii and alpha are set per bar.
                            titleBar.background = BlurBarDrawable(src).apply { cornerRadii = radAll; setAlpha(barAlpha) }
                            inputBar.background = BlurBarDrawable(src).apply { cornerRadii = radTop; setAlpha(barAlpha) }
                            input.background = inputPillBg(Ui.INPUT_BG)
                            if (attachRowIsInit()) attachRow.background = BlurBarDrawable(src).apply { cornerRadii = radBottom; setAlpha(barAlpha) }
                            syncToFollowers(this, barAlpha)
                            // The early return stops the solid branch below from replacing the
                            // blur backgrounds.
                            return
                        }
                    }
                    else -> {}
                }

        // The shared solid drawables are assigned again here, which restores them after blur mode
        // had swapped in other backgrounds.
        titleBar.background = titleBarBg
        inputBar.background = inputBarBg
        if (attachRowIsInit()) {
            // attachRow 底在 alpha 模式下跟随底栏透明度
            attachRow.background = attachRowBg
            attachRowBg.setColor(Ui.BG)
            // In modes other than alpha the attach row is reset to fully opaque, so an earlier
            // alpha setting does not carry over.
            attachRowBg.alpha = if (mode == "alpha") barAlpha else 255
        }
        // 底栏透明度走 drawable alpha
        titleBarBg.setColor(Ui.BG)
        inputBarBg.setColor(Ui.BG)
        // The input fill keeps the RGB of Ui.INPUT_BG and takes its alpha byte from the slider; at
        // 102 the top byte becomes 0x66.
        if (mode == "alpha") {
            titleBarBg.alpha = barAlpha
            inputBarBg.alpha = barAlpha
            // 输入框填色的 alpha 跟底栏滑块走，并加描边
            input.background = inputPillBg(
                (barAlpha shl 24) or (Ui.INPUT_BG and 0x00FFFFFF), stroke = true)
        } else {
            titleBarBg.alpha = 255
            inputBarBg.alpha = 255
            input.background = inputPillBg(Ui.INPUT_BG)
        }
        // The followers get the same alpha as the bars: the slider value in alpha mode, otherwise
        // 255.
        syncToFollowers(this, if (mode == "alpha") barAlpha else 255)
    }

    /** 聊天背景：按当前模式设图/色。 */
    fun MainActivity.applyChatBackground() {
        val type = ChatBackgroundActivity.loadType(this)
        val presets = arrayOf(
            intArrayOf(0xFFF8F8F8.toInt(), 0xFFE5E1DC.toInt()), intArrayOf(0xFFF5F7FA.toInt(), 0xFFE4E9F2.toInt()),
            intArrayOf(0xFFFDF6EC.toInt(), 0xFFF5E6D3.toInt()), intArrayOf(0xFFF0F7F0.toInt(), 0xFFDCEBDC.toInt()),
            intArrayOf(0xFFF0F4FB.toInt(), 0xFFDCE6F5.toInt()), intArrayOf(0xFFFBF0F6.toInt(), 0xFFF0DCE8.toInt()),
            intArrayOf(0xFFF4F0FA.toInt(), 0xFFE4DCF0.toInt()),
        )
        // Any type other than preset or custom falls back to a plain Ui.BG colour.
        bgLayer.background = when (type) {
            "preset" -> {
                // The index is clamped to the seven preset pairs, so a stored value out of range
                // cannot index past the array.
                val idx = ChatBackgroundActivity.loadPreset(this).coerceIn(0, 6)
                android.graphics.drawable.GradientDrawable(GradientDrawable.Orientation.TL_BR, presets[idx])
            }
            "custom" -> {
                // 自定义底图：文件不存在或解码失败时不设背景
                val file = File(filesDir, "chat_bg_custom.png")
                // A missing file, a null decode or an exception leaves bgLayer with a null
                // background.
                if (file.exists()) try {
                    val src = BitmapFactory.decodeFile(file.absolutePath)
                    if (src != null) {
                        val wash = ChatBackgroundActivity.loadWash(this)
                        FixedBgDrawable(src, wash)
                    } else null
                } catch (_: Exception) { null } else null
            }
            else -> ColorDrawable(Ui.BG)
        }
        // 顺手更新模糊内容源 + 透明度位图
        applyBarStyle()
        // 消息透明度：更新 msgBubbleAlpha 并刷已绘气泡
        msgBubbleAlpha = (100 - ChatBackgroundActivity.loadMsgAlpha(this)) * 255 / 100
        // msgBubbleAlpha must be set before the refresh, which reads it. A setting of 30 gives 70
        // * 255 / 100 = 178, 0 gives 255 and 100 gives 0.
        refreshMsgAlphaOnBubbles()
    }

    /** 输入框轮廓：每次返回新的 GradientDrawable（圆角 22dp），stroke 为 true 时加 1dp 描边。 */
    fun MainActivity.inputPillBg(fill: Int, stroke: Boolean = false): GradientDrawable {
        // A fresh drawable on every call means later changes to one background never reach
        // another.
        val r = dp(22).toFloat()
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE; cornerRadii = floatArrayOf(r, r, r, r, r, r, r, r)
            setColor(fill); if (stroke) setStroke(dp(1), Ui.STROKE)
        }
    }

    /** 递归遍历 root：带头像 tag 的 TextView 重新绑定头像。 */
fun MainActivity.refreshAvatarsIn(root: View) {
        // A tagged TextView is rebound and not descended into; other views are searched
        // recursively.
        if (root is TextView) {
            val tag = root.tag as? String
            when (tag) {
                AVATAR_AI_TAG   -> { bindAvatar(root, true); return }
                AVATAR_USER_TAG -> { bindAvatar(root, false); return }
            }
        }
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) refreshAvatarsIn(root.getChildAt(i))
        }
    }

    /** 头像配置变了才刷：清池，AI 不忙且有消息时刷新可见条目的头像。 */
fun MainActivity.refreshChatAvatars() {
        val stamp = AvatarConfig.avatarStamp()
        // The stamp comparison makes repeated calls cheap when the avatar config has not changed.
        if (stamp == lastAvatarStamp) return
        lastAvatarStamp = stamp
        if (chatAdapterIsInit()) chatAdapter.clearPool()
        // Pools are cleared so that recycled views are rebuilt with the new avatars.
        aiAvatarPool.clear()
        if (!session.aiBusy && messages.isNotEmpty()) {
            // Posting defers the walk until after pending layout, so the visible positions are
            // current.
            chatRec.post(MainActivityRunnable(this, 18))
        }
    }

/** Rebinds the avatars of the chat rows now on screen. */
fun refreshVisibleAvatars(act: MainActivity) {
    val lm = act.chatRec.layoutManager as? LinearLayoutManager ?: return
    val first = lm.findFirstVisibleItemPosition()
    val last = lm.findLastVisibleItemPosition()
    // Returns early when nothing is laid out, for example when the first visible
    // position is negative.
    if (first < 0 || last < first) return
    for (i in first..last) {
        // Positions without a bound holder are skipped.
        val vh = act.chatRec.findViewHolderForAdapterPosition(i) ?: continue
        vh.itemView?.let { act.refreshAvatarsIn(it) }
    }
}

    /** 背景透明度实时变：按 msgBubbleAlpha 重染可见气泡、流式气泡和复用池中的富文本段。 */
fun MainActivity.refreshMsgAlphaOnBubbles() {
        val alpha = msgBubbleAlpha
        for (i in 0 until chatRec.childCount) applyMsgAlpha(alpha, chatRec.getChildAt(i))
        for (row in chatAdapter.currentList) {
            // Streaming rows keep their bubble box and holder on the row itself, so they are
            // recoloured outside the normal child loop.
            if (row is ChatRow.Streaming) {
                row.bubbleBox?.let { applyMsgAlpha(alpha, it) }
                row.holder.refreshMsgAlpha()
            }
        }
        // 复用池里的富文本段也要染，否则复用时透明度是旧的
        for (v in aiRichSegPool) applyMsgAlpha(alpha, v)
        for (v in aiRichWrapPool) applyMsgAlpha(alpha, v)
        if (chatAdapterIsInit()) {
            // Clearing the pool and rebinding makes every row pick up the new alpha.
            chatAdapter.clearPool()
            chatAdapter.notifyDataSetChanged()
        }
    }

    /** 把 root 及其子孙的非零 GradientDrawable 填色换成给定 alpha（先 mutate）。 */
private fun applyMsgAlpha(alpha: Int, root: View) {
        // A view with this tag is skipped together with its whole subtree.
        if (root.tag == "nyral_no_float_alpha") return  // 带此 tag 的视图连同子树跳过
        val gd = root.background as? GradientDrawable
        if (gd != null) {
            // A missing colour counts as 0; zero fills are left alone so transparent backgrounds
            // stay transparent.
            val c = gd.color?.defaultColor ?: 0
            // Mutating first keeps the change from reaching other views that share the drawable
            // state; with alpha 178, only the top byte is replaced by 0xB2.
            if (c != 0) (gd.mutate() as GradientDrawable).setColor((alpha shl 24) or (c and 0x00FFFFFF))
        }
        if (root is ViewGroup) for (i in 0 until root.childCount) applyMsgAlpha(alpha, root.getChildAt(i))
    }
