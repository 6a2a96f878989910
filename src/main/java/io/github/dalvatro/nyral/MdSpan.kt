package io.github.dalvatro.nyral

/** A markdown span from start to end with its style type and optional extra data. */
data class MdSpan(val start: Int, val end: Int, val type: MdSpanType, val extra: String? = null)
