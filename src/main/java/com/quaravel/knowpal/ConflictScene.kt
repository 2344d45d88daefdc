package com.quaravel.knowpal

/**
 * ConflictScene — 冲突场景数据类
 */
data class ConflictScene(
    val name: String,
    val keywords: List<String>,
    val suggestedTags: List<String>
)
