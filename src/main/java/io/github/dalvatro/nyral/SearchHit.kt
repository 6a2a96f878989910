package io.github.dalvatro.nyral

/** One web-search hit. */
data class SearchHit(val title: String, val link: String, val snippet: String)
