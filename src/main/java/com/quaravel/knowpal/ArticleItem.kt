package com.quaravel.knowpal

/**
 * A Discover article card: an emoji, the title and three fixed display strings.
 */
data class ArticleItem(val emoji: String, val title: String, val reads: String, val saves: String, val age: String)
