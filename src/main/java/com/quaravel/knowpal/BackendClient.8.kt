package com.quaravel.knowpal

import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

private const val CONNECTION_TIMEOUT_MS = 5_000

class BackendClient(
    private val baseUrl: String
) {
    private fun request(
        method: String,
        path: String,
        body: JSONObject?,
        accessToken: String,
        readTimeoutMs: Int
    ): JSONObject {
        val requestUrl = baseUrl.trimEnd('/') + path
        val connection = (URL(requestUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = CONNECTION_TIMEOUT_MS
            readTimeout = readTimeoutMs
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // A blank token sends no Authorization header at all.
            if (accessToken.isNotBlank()) {
                setRequestProperty("Authorization", "Bearer $accessToken")
            }
        }

        // The body is written only when present. doOutput has to be set before outputStream is
        // opened.
        body?.let {
            connection.doOutput = true
            connection.outputStream.use { stream ->
                stream.write(it.toString().toByteArray(Charsets.UTF_8))
            }
        }

        // Reading the status sends the request, so the body must already be fully written by this
        // point.
        val status = connection.responseCode
        // Error statuses are read from errorStream, which may be null when there is no body; raw
        // then becomes "" and json an empty object.
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        val raw = stream?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText).orEmpty()
        connection.disconnect()

        // A top-level JSON array is wrapped under "items"; unparsable bodies become an empty object.
        val json = when {
            raw.trimStart().startsWith("[") -> JSONObject().put("items", JSONArray(raw))
            else -> runCatching { JSONObject(raw) }.getOrDefault(JSONObject())
        }
        // A success may return an empty object if the body was empty or unparsable.
        if (status in 200..299) return json

        val code = json.optString("error")
        // Several codes share one message. An unknown code is shown as it stands, and a missing
        // code falls back to the status, e.g. "请求失败（503）".
        val fallbackMessage = when (code) {
            "RELAY_PREVIOUS_INVALID" -> "上轮草稿信息无效，请修改原文后重新生成"
            "RELAY_RECIPIENT_DISABLED" -> "该账号当前无法接收传话"
            "AI_TOKEN_LIMIT_REACHED" -> "当前 AI 额度已用完"
            "ASSESSMENT_CONSENT_REQUIRED" -> "请先完成本次评估的知情同意"
            "ASSESSMENT_NOT_READY" -> "评估尚未完整；双人模式需要双方完成同意、安全筛查和答题"
            "AI_UNAVAILABLE" -> "AI 暂时不可用，请稍后重试"
            "RELAY_CONFIRMATION_REQUIRED" -> "发送内容已改变，请重新核对并确认"
            "ASSESSMENT_SAFETY_REQUIRED" -> "请先完成本次评估的安全筛查"
            "RELAY_MESSAGE_INVALID" -> "发送文字无效，请检查内容及字数"
            "EXPERIENCE_FEEDBACK_INVALID" -> "请填写 0–10 分并选择是否授权"
            "EXPERIENCE_RESEARCH_PREVIEW_UNAVAILABLE" -> "本次没有适合分享的内容，可以仅提交评分"
            "RELAY_EMAIL_NOT_AVAILABLE" -> "这条记录没有可重试的邮件，请刷新发送状态"
            "RELAY_RECIPIENT_INVALID" -> "收件邮箱无效或当前无法接收，请检查后重试"
            "RELAY_RECIPIENT_RATE_LIMIT" -> "核对收件人过于频繁，请稍后再试"
            "RELAY_FORBIDDEN" -> "无法访问或回复这条消息，请确认当前账号"
            "INTERNAL_SERVER_ERROR" -> "服务暂时不可用，请稍后重试"
            "RELAY_SAFETY_REQUIRED" -> "当前表达涉及安全风险，请先保障安全，暂缓传话"
            "CONVERSATION_TITLE_INVALID" -> "对话名称最多 64 个字符，请去掉控制字符"
            "ASSESSMENT_INVITE_NOT_ISSUED" -> "这份邀请当前不可参与，请刷新消息查看状态"
            "RELAY_RATE_LIMIT" -> "传话过于频繁，请稍后再试"
            "ASSESSMENT_PREPARATION_REQUIRED" -> "请先完成本人的同意和安全筛查"
            "ASSESSMENT_QUESTION_NOT_VISIBLE" -> "适用题目已变化，请刷新评估后继续"
            "ASSESSMENT_INVITE_INVALID" -> "这份邀请当前不可参与，请刷新消息查看状态"
            "RELAY_EMAIL_RETRY_NOT_ALLOWED" -> "当前邮件不允许再次重试，请刷新发送状态"
            "ASSESSMENT_RESUME_EXPIRED" -> "评估恢复期限已过，请开始新的评估"
            "RELAY_EMAIL_RETRY_LIMIT" -> "当前邮件不允许再次重试，请刷新发送状态"
            "ASSESSMENT_REVIEW_STALE" -> "待复核题已变化，请刷新后重试"
            "EXPERIENCE_FEEDBACK_NOT_FOUND" -> "反馈记录已不存在，请刷新"
            "ASSESSMENT_INVITE_NOT_READY" -> "这份邀请当前不可参与，请刷新消息查看状态"
            "RELAY_NOT_FOUND" -> "原消息已不可用，请重新查看传话筒消息"
            "RELAY_SELF_SEND" -> "接收邮箱不能是自己的账号"
            "MESSAGE_NOT_FOUND" -> "这条消息已不可用，请刷新消息列表"
            "RELAY_IDEMPOTENCY_CONFLICT" -> "本次确认的内容已变化，请返回修改后重新确认"
            "EXPERIENCE_FEEDBACK_ALREADY_SUBMITTED" -> "这次使用已提交过反馈，请查看反馈记录"
            "ASSESSMENT_INVITE_EXPIRED" -> "这份评估邀请已过期，请联系发起人重新邀请"
            "RELAY_INVALID_PREVIOUS_VARIANTS" -> "上轮草稿信息无效，请修改原文后重新生成"
            "ASMT_40004" -> "评估尚未完整；双人模式需要双方完成同意、安全筛查和答题"
            "RELAY_IDEMPOTENCY_INVALID" -> "本次确认已失效，请重新打开传话筒"
            "RELAY_DETAILS_INVALID" -> "补充内容无效或过长，请检查后重新生成"
            "RELAY_REPLY_INVALID" -> "原消息已不可用，请重新查看传话筒消息"
            "RELAY_DRAFT_INVALID" -> "暂未生成可用的传话方案，请重试或补充细节"
            "ASSESSMENT_INVITE_NOT_ACCEPTED" -> "请先确认接受邀请，再开始本人的评估"
            "EXPERIENCE_RESEARCH_PREVIEW_STALE" -> "样本已失效，请重新查看后再确认"
            "RELAY_SEND_FAILED" -> "提交暂未完成，请保留本次确认并查看发送状态"
            "ASSESSMENT_INVALID_STATE" -> "评估状态已变化，请返回历史记录查看"
            else -> code.ifBlank { "请求失败（$status）" }
        }
        // The notice is built only for a 409 carrying RELAY_SAFETY_REQUIRED. JSON null fields are
        // mapped to "" because optString would turn them into the text "null".
        val safetyNotice = if (
            status == HttpURLConnection.HTTP_CONFLICT && code == "RELAY_SAFETY_REQUIRED"
        ) RelaySafetyNotice(
            guidance = if (json.isNull("guidance")) "" else json.optString("guidance"),
            safetyKind = if (json.isNull("safetyKind")) "" else json.optString("safetyKind"),
            templateVersion = if (json.isNull("templateVersion")) "" else json.optString("templateVersion"),
            relaySafetyId = json.optString("relayDraftId").relaySafetyId().orEmpty()
        ) else null
        // Every non-2xx status ends here, so callers only ever receive successful JSON.
        throw BackendHttpException(status, code, fallbackMessage, safetyNotice)
    }
}
