package com.quaravel.knowpal

import java.net.IDN
import java.util.Locale
import java.util.UUID

fun messageRelayNormalizedEmail(email: String): String? {
    if (Regex("").containsMatchIn(email)) return null
    val parts = email.trim().lowercase().split(*charArrayOf())
    if (parts.size != 2) return null
    val local = parts[0]
    val domain = parts[1]
    if (local.length !in 1..64 || !local.matches(Regex(""))) return null
    if (Regex("").containsMatchIn(domain)) return null
    val asciiDomain = runCatching {
        IDN.toASCII(domain, IDN.USE_STD3_ASCII_RULES).lowercase()
    }.getOrNull() ?: return null
    if (asciiDomain.length !in 1..253 || !asciiDomain.contains('.')) return null
    val labels = asciiDomain.split(*charArrayOf())
    if (!labels.all { it.matches(Regex("")) }) return null
    val normalized = "$local@$asciiDomain"
    return normalized.takeIf { it.length <= 254 }
}

fun messageRelayRecipientEmailError(email: String): String {
    return if (messageRelayNormalizedEmail(email) == null) "请填写对方的完整邮箱地址" else ""
}

fun messageRelayUsableVariants(result: RelayDraftResult): List<RelayDraftVariant> {
    return result.variants
        .ifEmpty { listOf(RelayDraftVariant("legacy", "", result.draft, "")) }
        .map { it.copy(text = it.text.trim()) }
        .filter { it.text.isNotBlank() &&
            it.text.length <= 2000 && !messageRelayImmediateRisk(it.text) && !Regex("").containsMatchIn(it.text) }
        .distinctBy { it.text }
        .take(3)
        .mapIndexed { index, variant ->
            variant.copy(id = "${index}_${variant.id}", title = variant.title.trim().take(40).ifBlank { "${index + 1}" })
        }
}

fun messageRelayPreview(
    existing: RelaySendPreview?,
    recipient: RelayRecipient,
    text: String,
    relayDraftId: String = "",
    relayVariantId: String = ""
): RelaySendPreview {
    val normalizedRecipient = recipient.copy(
        recipientEmail = messageRelayNormalizedEmail(recipient.recipientEmail) ?: recipient.recipientEmail.trim().lowercase()
    )
    val normalizedText = text.trim()
    val safeRelayDraftId = relayDraftId.takeIf { it.isNotBlank() && relayVariantId.isNotBlank() }.orEmpty()
    val safeRelayVariantId = relayVariantId.takeIf { safeRelayDraftId.isNotBlank() }.orEmpty()
    if (existing != null &&
        existing.recipient == normalizedRecipient &&
        existing.text == normalizedText &&
        existing.relayDraftId == safeRelayDraftId &&
        existing.relayVariantId == safeRelayVariantId
    ) return existing
    return RelaySendPreview(
        normalizedRecipient,
        normalizedText,
        UUID.randomUUID().toString(),
        safeRelayDraftId,
        safeRelayVariantId
    )
}

fun messageRelayAiSource(original: String, facts: String, feelings: String, needs: String, request: String): String {
    return listOf(
        "原本想说的话：${original.trim()}",
        facts.trim().ifEmpty { null }?.let { "我确认的事实：$it" },
        feelings.trim().ifEmpty { null }?.let { "$it" },
        needs.trim().ifEmpty { null }?.let { "$it" },
        request.trim().ifEmpty { null }?.let { "我想商量的请求：$it" }
    ).filterNotNull().joinToString("\n")
}

fun messageRelayFinalTextError(
    check: MessageRelayDraft,
    draft: String,
    reviewed: Boolean
): String {
    val copyError = messageRelayCopyError(check, draft, reviewed)
    if (copyError.isNotEmpty()) return copyError
    if (draft.trim().length > 2000) return "发送的最终文字请控制在 2000 字以内"
    return ""
}

fun messageRelaySendError(
    check: MessageRelayDraft,
    draft: String,
    reviewed: Boolean,
    email: String
): String {
    val messageError = messageRelayFinalTextError(check, draft, reviewed)
    if (messageError.isNotEmpty()) return messageError
    return messageRelayRecipientEmailError(email)
}
