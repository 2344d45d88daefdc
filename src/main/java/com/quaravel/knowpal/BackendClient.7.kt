package com.quaravel.knowpal

import org.json.JSONArray
import org.json.JSONObject

class BackendClient {

    private fun parseAssessmentSession(payload: JSONObject): BackendAssessmentSession {
        val report = payload.optJSONObject("report")
        val answers = payload.optJSONObject("answers")
        val consentPayload = payload.optJSONObject("consent")
        // Only the first value under "consent" that is itself an object is used; non-object values
        // are skipped, and consent stays null when there is none.
        val consent = consentPayload?.let { consents ->
            sequence {
                val keys = consents.keys()
                while (keys.hasNext()) {
                    consents.optJSONObject(keys.next())?.let { yield(it) }
                }
            }.firstOrNull()
        }
        val safetyAnswers = payload.optJSONObject("safetyAnswers")
        // Keys that are not integers are dropped, so {"3":2,"x":1} becomes {3=2}; a non-numeric
        // value under an integer key is stored as 0.
        val answeredMap = buildMap {
            if (answers != null) {
                val keys = answers.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    key.toIntOrNull()?.let { put(it, answers.optInt(key)) }
                }
            }
        }
        // The report is parsed only when it carries "score". Score, however, is read from any
        // present report, and falls back to -1 rather than the top-level score.
        val reportJson = report?.takeIf { it.has("score") }
        return BackendAssessmentSession(
            id = payload.optString("id"),
            mode = payload.optInt("mode", 0),
            status = payload.optString("status", "active"),
            inviteEmail = payload.optString("inviteEmail"),
            createdAt = payload.optString("createdAt"),
            completedAt = payload.optString("completedAt"),
            score = report?.optInt("score", -1) ?: payload.optInt("score", -1),
            answeredCount = payload.optInt("answeredCount", answers?.length() ?: 0),
            riskLevel = payload.optString("riskLevel", "UNKNOWN"),
            hardTriggered = payload.optBoolean("hardTriggered", false),
            inviteCode = payload.optString("inviteCode"),
            inviteStatus = payload.optString("inviteStatus"),
            jointReportStatus = report?.optJSONObject("jointReport")?.optString("status").orEmpty(),
            ownerAnsweredCount = payload.optInt("ownerAnsweredCount", payload.optInt("answeredCount", 0)),
            partnerAnsweredCount = payload.optInt("partnerAnsweredCount", 0),
            isOwner = payload.optBoolean("isOwner", true),
            questions = parseAssessmentQuestionArray(payload.optJSONArray("questions") ?: JSONArray()),
            answers = answeredMap,
            facts = buildMap {
                payload.optJSONObject("facts")?.let { json ->
                    val keys = json.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        put(key, json.optString(key))
                    }
                }
            },
            report = reportJson?.let { parseAssessmentReport(it) },
            expiresAt = payload.optString("expiresAt"),
            consentCompleted = consent?.let {
                // All three flags must be true, and in mode 1 "jointReport" must be too; a missing
                // consent object gives false.
                listOf("assessment", "ai", "sensitiveData").all { key -> it.optBoolean(key) } &&
                    (payload.optInt("mode") != 1 || it.optBoolean("jointReport"))
            } ?: false,
            safetyUnanswered = (1..6).all { index ->
                safetyAnswers?.optString("Q_SAFE_00$index").isNullOrBlank()
            },
            safetyAnswers = buildMap {
                if (safetyAnswers != null) {
                    val keys = safetyAnswers.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        put(key, safetyAnswers.optString(key))
                    }
                }
            },
            orientation = buildMap {
                payload.optJSONObject("orientation")?.let { json ->
                    val keys = json.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        key.toIntOrNull()?.let { put(it, json.optString(key)) }
                    }
                }
            },
            assessmentVersion = payload.optInt("assessmentVersion", 1),
            mySubmitted = payload.optBoolean("mySubmitted"),
            partnerSubmitted = payload.optBoolean("partnerSubmitted"),
            submissionState = payload.optString("submissionState"),
            reviewQuestion = payload.optJSONObject("reviewQuestion")?.let {
                // The id is read as a string and parsed, so both 5 and "5" are accepted; a
                // non-numeric or non-positive id drops the whole review question.
                it.optString("questionId").toIntOrNull()?.takeIf { questionId -> questionId > 0 }
                    ?.let { questionId ->
                        AssessmentReviewQuestion(
                            questionId = questionId,
                            message = it.optString("message")
                        )
                    }
            }
        )
    }

    /**
     * Entries that are not objects are dropped without error, and so is any question with id <= 0,
     * a blank dimension or prompt, or fewer than two non-blank options.
     */
    private fun parseAssessmentQuestionArray(array: JSONArray): List<AssessmentQuestion> {
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val options = item.optJSONArray("options") ?: JSONArray()
                val optionList = buildList<String> {
                    for (optionIndex in 0 until options.length()) {
                        // Blank options are removed before the two-option minimum is checked, so
                        // ["A", " "] fails it.
                        options.optString(optionIndex).takeIf { it.isNotBlank() }?.let(::add)
                    }
                }
                if (item.optInt("id") <= 0 ||
                    item.optString("dimension").isBlank() ||
                    item.optString("prompt").isBlank() ||
                    optionList.size < 2
                ) {
                    continue
                }
                add(
                    AssessmentQuestion(
                        id = item.optInt("id"),
                        dimension = item.optString("dimension"),
                        prompt = item.optString("prompt"),
                        options = optionList,
                        dependsOn = item.takeIf { it.has("dependsOn") }?.optInt("dependsOn")?.takeIf { it > 0 },
                        showWhen = item.optJSONArray("showWhen")?.let { whenArray ->
                            (0 until whenArray.length()).map(whenArray::optInt).toSet()
                        }.orEmpty(),
                        showIf = buildList {
                            // A condition is kept only when it is an object with a "values" array
                            // and a positive id; an empty "values" array still yields a condition
                            // with an empty set.
                            val showIfArray = item.optJSONArray("showIf") ?: JSONArray()
                            for (condIndex in 0 until showIfArray.length()) {
                                val condItem = showIfArray.optJSONObject(condIndex) ?: continue
                                val qid = condItem.optInt("id")
                                val valuesArray = condItem.optJSONArray("values") ?: continue
                                if (qid <= 0) continue
                                add(AssessmentQuestionCondition(
                                    id = qid,
                                    values = (0 until valuesArray.length()).map(valuesArray::optInt).toSet()
                                ))
                            }
                        }
                    )
                )
            }
        }
    }

    /**
     * This writes dependsOn only when non-null and showWhen only when non-empty, matching the
     * parser's defaults. showIf is not written, so parsing this output gives an empty showIf.
     */
    private fun assessmentQuestionsJson(questions: List<AssessmentQuestion>): JSONArray {
        return JSONArray().apply {
            questions.forEach { question ->
                put(JSONObject().apply {
                    put("id", question.id)
                    put("dimension", question.dimension)
                    put("prompt", question.prompt)
                    put("options", JSONArray(question.options))
                    question.dependsOn?.let { put("dependsOn", it) }
                    if (question.showWhen.isNotEmpty()) {
                        put("showWhen", JSONArray(question.showWhen.toList()))
                    }
                })
            }
        }
    }

    /**
     * Every field falls back to a default, so a sparse payload still yields a complete reply.
     */
    private fun parseAgentReply(payload: JSONObject): BackendAgentReply {
        val usage = payload.optJSONObject("usage") ?: JSONObject()
        val reply = payload.optString("reply", "我会陪你继续梳理这件事。")
        val suggestions = buildList<String> {
            val replies = payload.optJSONArray("replies")
            if (replies != null) {
                for (index in 0 until replies.length()) {
                    replies.optString(index).takeIf { it.isNotBlank() }?.let(::add)
                }
            }
            // Suggestions are never empty: if "replies" is missing or all blank, the reply itself
            // is the single suggestion.
            if (isEmpty()) add(reply)
        }
        return BackendAgentReply(
            reply = reply,
            suggestions = suggestions,
            safetyNotes = if (payload.optString("scene").isBlank()) {
                // A safety note is produced only when the payload names a scene.
                emptyList()
            } else {
                // The note is the scene name followed by a fixed suffix.
                listOf(payload.optString("scene") + " · 情绪线索")
            },
            crisis = payload.optBoolean("transfer", false),
            professionalIntervention = payload.optBoolean("professionalIntervention", false),
            scene = payload.optString("scene", "未分类"),
            usage = BackendUsage(
                used = usage.optInt("userUsed", usage.optInt("used", 0)),
                limit = usage.optInt("limit", 30000)
            ),
            conversationId = payload.optString("conversationId"),
            userMessageId = payload.optString("userMessageId"),
            aiMessageId = payload.optString("aiMessageId")
        )
    }

}
