/*
 * Shows a drawable in place of an attachment marker inside a bubble's text. The drawable sits on
 * the line's bottom, so a tall image raises the line instead of hanging below it.
 */
package io.github.dalvatro.nyral

import android.graphics.drawable.Drawable
import android.text.style.DynamicDrawableSpan
import android.text.style.ImageSpan

class BubbleImageSpan(d: Drawable) : ImageSpan(d, DynamicDrawableSpan.ALIGN_BOTTOM)
