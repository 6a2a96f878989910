package io.github.dalvatro.nyral

/** 屏幕元素: 位置尺寸 (x, y, w, h) 与标签 */
data class Element(val x: Int, val y: Int, val w: Int, val h: Int, val label: String)
