/*
 * Turns an assessment report JSON object into an AssessmentResult. Each section is read with
 * lenient opt* lookups, so missing or mistyped fields become empty strings, empty lists, defaults
 * or nulls instead of errors. The assessmentVersion field, which defaults to 1, decides which
 * direction block is used, whether weights get a percent sign, whether per-person joint scores are
 * listed as text, and whether a structured joint analysis is built. The private strings and
 * validScore helpers serve both parseAssessmentReport and toJointAnalysis, and the parser calls
 * toJointAnalysis only for reports of version 2 or later.
 */
package com.quaravel.knowpal

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * A null array yields an empty list; otherwise every element is read by index in order, and blank
 * entries are not filtered out.
 */
private fun JSONArray?.strings(): List<String> =
    buildList {
        val array = this@strings ?: return@buildList
        repeat(array.length()) { add(array.optString(it)) }
    }

// Returns the score only when it is present and within 0..maximum.
private fun JSONObject?.validScore(name: String, maximum: Int = 100): Int? {
    val source = this ?: return null
    // An explicit JSON null returns null here before any number is read.
    if (source.isNull(name)) return null
    // An absent or non-numeric value falls back to -1, which the range check below rejects; with
    // the default maximum, 100 passes while 101 or -1 become null.
    val value = source.optInt(name, -1)
    return value.takeIf { it in 0..maximum }
}

/**
 * Builds the structured joint view from the joint report object; out-of-range scores become null,
 * and text fields missing from the direction block become empty strings.
 */
private fun JSONObject.toJointAnalysis(): AssessmentJointAnalysis {
    val direction = optJSONObject("direction")
    val misalignment = optJSONObject("misalignment")
    // A missing, zero or negative maxScore ends up as 0, and a maximum of 0 turns off the mismatch
    // score below.
    val maximum = misalignment?.optInt("maxScore", 0)?.coerceAtLeast(0) ?: 0
    val score = misalignment.takeIf {
        // When "complete" is absent, it defaults to whether a non-null score exists. With maxScore
        // 12, a score of 9 gives 9 and a score of 15 gives null; complete set to false gives null
        // whatever the score.
        maximum > 0 && it?.optBoolean("complete", !it.isNull("score")) == true
    }?.validScore("score", maximum)
    // The summary falls back to the joint object's own summary when the direction block's summary
    // is missing or blank.
    return AssessmentJointAnalysis(
        ownerScore = validScore("ownerScore"),
        partnerScore = validScore("partnerScore"),
        mismatchScore = score,
        maxMismatchScore = maximum,
        directionTitle = direction?.optString("title").orEmpty(),
        summary = direction?.optString("summary").orEmpty().ifBlank { optString("summary") },
        topics = optJSONArray("sharedFocus").strings(),
        topicActions = buildList {
            // A topic is kept only when it has a non-blank title and at least one action; entries
            // that are not objects are skipped.
            val topics = optJSONArray("topicActions") ?: JSONArray()
            repeat(topics.length()) {
                val item = topics.optJSONObject(it) ?: return@repeat
                val title = item.optString("title")
                val actions = item.optJSONArray("actions").strings()
                if (title.isNotBlank() && actions.isNotEmpty()) {
                    add(AssessmentJointTopic(title, actions))
                }
            }
        },
        actions = direction?.optJSONArray("actions").strings(),
        repairActions = direction?.optJSONArray("repairActions").strings(),
        separationActions = direction?.optJSONArray("separationActions").strings(),
        actionKeys = buildSet {
            val items = optJSONArray("actionLinks") ?: JSONArray()
            repeat(items.length()) {
                // Entries that are not objects are skipped; only the keys relay and mediator are
                // kept, and the set drops duplicates.
                val key = items.optJSONObject(it)?.optString("key") ?: return@repeat
                if (key == "relay" || key == "mediator") add(key)
            }
        },
        note = optString("note"),
    )
}

fun parseAssessmentReport(report: JSONObject): AssessmentResult {
    // Absent sections are replaced by empty containers, so the reads below need no null checks.
    val dimensions = report.optJSONArray("dimensions") ?: JSONArray()
    val contributions = report.optJSONArray("contributions") ?: JSONArray()
    val causeChain = report.optJSONObject("causeChain") ?: JSONObject()
    val specialAnalyses = report.optJSONObject("specialAnalyses") ?: JSONObject()
    // Reports without a version field are treated as version 1.
    val version = report.optInt("assessmentVersion", 1)
    val joint = report.optJSONObject("jointReport")
    val misalignment = joint?.optJSONObject("misalignment")
    val directionFromJoint = joint?.optJSONObject("direction")
    // Version 2 reports carry the direction at the top level; older ones prefer the joint report's.
    val direction = if (version >= 2 || directionFromJoint == null) {
        // This branch also covers version 1 reports whose joint report has no direction block.
        report.optJSONObject("direction")
    } else {
        directionFromJoint
    }
    // The direction text joins title and summary with a newline and drops blank parts, so a
    // missing direction gives an empty string.
    return AssessmentResult(
        score = report.optInt("score"),
        scoreApplicable = report.optBoolean("scoreApplicable", true),
        direction = listOfNotNull(direction?.optString("title"), direction?.optString("summary"))
            .filter { it.isNotBlank() }
            .joinToString("\n"),
        narrative = report.optString("narrative"),
        clarificationNotes = buildList {
            val notes = report.optJSONArray("clarificationNotes") ?: JSONArray()
            repeat(notes.length()) { notes.optJSONObject(it)?.optString("message")?.let { message -> add(message) } }
        },
        weighting = buildList {
            val rows = report.optJSONObject("weighting")?.optJSONArray("dimensions") ?: JSONArray()
            repeat(rows.length()) { index ->
                val row = rows.optJSONObject(index) ?: return@repeat
                val title = row.optString("title")
                // Locale.ROOT keeps a dot as the decimal separator; a weight of 0.5 prints as
                // 0.50, and a missing weight prints as 0.00.
                val weight = String.format(Locale.ROOT, "%.2f", row.optDouble("weight", 0.0))
                // Version 2 reports append a percent sign, giving title：0.50%; earlier versions
                // show the bare number.
                add("$title：$weight${if (version >= 2) "%" else ""}")
            }
        },
        additionalAdvice = buildMap {
            val facts = report.optJSONObject("context")
            val items = buildList {
                // Each (field, label) entry adds a label：value line only when the context has a
                // non-blank value for that field; return@forEach skips the others.
                assessmentFactLabels.forEach { (field, label) ->
                    add(facts?.optString(field).orEmpty().takeIf { it.isNotBlank() }?.let { "$label：$it" } ?: return@forEach)
                }
            }
            // buildMap keeps insertion order, so the facts group comes before the two special
            // advice groups; each of those is added only when its advice list is non-empty.
            if (items.isNotEmpty()) put("你补充的事实（自述，待核实）", items)
            val specialLabels = mapOf(
                "housingSupport" to "收入与住房安排",
                "agreement" to "协议沟通要点",
            )
            specialLabels.forEach { (group, label) ->
                val advice = specialAnalyses.optJSONObject(group)?.optJSONArray("advice").strings()
                if (advice.isNotEmpty()) put(label, advice)
            }
        },
        repairActions = report.optJSONObject("repairPath")?.optJSONArray("actions").strings(),
        separationActions = report.optJSONObject("separationPath")?.let {
            // The four lists are joined in the order safety, financial, child, legal; a missing
            // separationPath gives an empty list.
            it.optJSONArray("safetyActions").strings() +
                it.optJSONArray("financialActions").strings() +
                it.optJSONArray("childActions").strings() +
                it.optJSONArray("legalQuestions").strings()
        }.orEmpty(),
        scoreExplanation = report.optString("scoreExplanation", "分数仅为风险参考，不代表离婚必要性或决策成熟度。"),
        jointSharedFocus = joint?.optJSONArray("sharedFocus").strings(),
        jointDifferences = buildList {
            // Lines are added in a fixed order: misalignment rows, background clarifications,
            // cognitive alignment rows, then differences.
            val dimensionItems = misalignment?.optJSONArray("dimensions") ?: JSONArray()
            repeat(dimensionItems.length()) {
                val row = dimensionItems.optJSONObject(it) ?: return@repeat
                // A row is listed when it needs discussion or has positive points; a row with
                // points 0 and needsDiscussion false is left out.
                if (row.optBoolean("needsDiscussion") || row.optInt("points") > 0) {
                    add("${row.optString("title")}：建议共同核对")
                }
            }
            val notes = joint?.optJSONArray("backgroundClarifications") ?: JSONArray()
            repeat(notes.length()) { notes.optJSONObject(it)?.optString("message")?.let { message -> add(message) } }
            val cognitive = joint?.optJSONArray("cognitiveAlignment") ?: JSONArray()
            repeat(cognitive.length()) {
                val row = cognitive.optJSONObject(it) ?: return@repeat
                val status = row.optString("status")
                // Any status other than the two named values, including a missing one, gets the
                // else label.
                val label = when (status) {
                    "SIMILAR_REPORTED_VIEWS" -> "当前自述认知较接近，请共同核实"
                    "NEEDS_CLARIFICATION" -> "存在待澄清的认知差异"
                    else -> "信息不足，暂不能比较"
                }
                add("${row.optString("title")}：$label")
            }
            val differences = joint?.optJSONArray("differences") ?: JSONArray()
            repeat(differences.length()) { index ->
                val row = differences.optJSONObject(index) ?: return@repeat
                add("${row.optString("dimension")}：${row.optString("prompt")}")
            }
        },
        concernDimensions = report.optJSONArray("concernDimensions").strings(),
        matchedDimensions = report.optJSONArray("matchedDimensions").strings(),
        nextSteps = report.optJSONArray("nextSteps").strings().filter { version < 2 || it != directionFromJoint?.optString("summary") },
        dimensions = buildList {
            repeat(dimensions.length()) {
                val row = dimensions.optJSONObject(it) ?: return@repeat
                val evidence = row.optJSONArray("evidence") ?: JSONArray()
                // applicable defaults to true, and scoreApplicable defaults to the row's
                // applicable value, so a row with only applicable false is also not scored.
                add(AssessmentDimensionEvidence(
                    title = row.optString("title"),
                    score = row.optInt("score"),
                    applicable = row.optBoolean("applicable", true),
                    scoreApplicable = row.optBoolean("scoreApplicable", row.optBoolean("applicable", true)),
                    evidence = buildList {
                        repeat(evidence.length()) { item ->
                            val proof = evidence.optJSONObject(item) ?: return@repeat
                            // Each evidence item becomes prompt：selectedOption; entries that are
                            // not objects are skipped.
                            add("${proof.optString("prompt")}：${proof.optString("selectedOption")}")
                        }
                    },
                ))
            }
        },
        causeChain = AssessmentCauseChain(
            trigger = causeChain.optJSONArray("trigger").strings(),
            repeatedPatterns = causeChain.optJSONArray("repeatedPatterns").strings(),
            possibleRootCauses = causeChain.optJSONArray("possibleRootCauses").strings(),
        ),
        childAdvice = specialAnalyses.optJSONObject("children")?.optJSONArray("advice").strings(),
        propertyDebtAdvice = specialAnalyses.optJSONObject("propertyDebt")?.optJSONArray("advice").strings(),
        legalAdvice = specialAnalyses.optJSONObject("legalRisk")?.optJSONArray("advice").strings(),
        contributions = buildList {
            // All object rows are parsed, then sorted by contribution from high to low and cut to
            // eight; the sort is stable, so ties keep report order.
            repeat(contributions.length()) {
                val row = contributions.optJSONObject(it) ?: return@repeat
                add(AssessmentAnswerContribution(
                    answerId = row.optInt("answerId"),
                    prompt = row.optString("prompt"),
                    selectedOption = row.optString("selectedOption"),
                    contribution = row.optInt("contribution"),
                ))
            }
        }.sortedByDescending { it.contribution }.take(8),
        disclaimer = report.optString("disclaimer").ifBlank { "本结果基于系统算法模型综合测算生成，仅供参考，不构成任何法律或心理专业建议。" },
        profileNotice = report.optString("profileNotice"),
        jointScores = buildList {
            // Only reports before version 2 list the individual scores as text; a missing joint
            // report or an out-of-range score adds nothing.
            if (version < 2) {
                joint.validScore("ownerScore")?.let { add("发起方独立得分：$it / 100") }
                joint.validScore("partnerScore")?.let { add("受邀方独立得分：$it / 100") }
            }
        },
        assessmentVersion = version,
        jointAnalysis = if (version >= 2 && !report.optBoolean("safetyPriority") && joint != null) {
            // The structured analysis needs version 2 or later, no safetyPriority flag and a joint
            // report; otherwise the field is null.
            joint.toJointAnalysis()
        } else {
            null
        },
        safetyPriority = report.optBoolean("safetyPriority"),
    )
}
