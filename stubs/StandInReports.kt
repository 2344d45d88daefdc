// Stand-in for the real KnowPal backend, which can't be had: the plain rules that take the place of
// its AI and assessment services (chat replies, relay drafts, the question bank, follow-up and review
// questions, the assessment report and the two-person joint analysis), all computed from the request
// and the stored answers. Used by StandInBackend.
package com.quaravel.knowpal.stubs

import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds every reply and report as JSON from fixed Chinese wordings. Chat and relay texts come
 * from regex keyword matches and templates, and riskWords sets the chat scene along with its
 * transfer flags. The assessment output comes from answer indices: picked turns each stored answer
 * into a risk from 0 to 100 by its option index over the last index, tagged with its question's
 * dimension. Per-dimension averages and their overall average then drive the follow-ups, review
 * picks, one-side report, safety report and joint comparison. No state is kept between calls,
 * since each function reads only its arguments and constant tables.
 */
internal val riskWords = Regex("自杀|自残|不想活|杀了|杀死|弄死|打死|砍死|同归于尽|威胁|kill|murder", RegexOption.IGNORE_CASE)

/** A reply object as /api/agent/respond returns it, without usage and ids. */
internal fun chatReply(text: String, mode: String, quote: String = ""): JSONObject {
    val said = text.trim().let { if (it.length > 30) it.take(30) + "…" else it }
    val risky = riskWords.containsMatchIn(text)
    val scene = when {
        risky -> "安全风险"
        Regex("离婚|分开|分手").containsMatchIn(text) -> "离婚抉择"
        Regex("吵|冷战|骂|争执").containsMatchIn(text) -> "争吵冲突"
        Regex("孩子|子女|儿子|女儿").containsMatchIn(text) -> "子女安排"
        Regex("钱|房|债|工资|存款").containsMatchIn(text) -> "经济压力"
        Regex("出轨|外遇|背叛|欺骗").containsMatchIn(text) -> "信任危机"
        else -> "情绪倾诉"
    }
    val quoted = if (quote.isNotBlank()) "你提到之前那句「${quote.trim().take(20)}」，" else ""
    val reply = when {
        risky -> "你说「$said」，这听起来已经涉及人身安全。请先让自己和身边的人待在安全的地方；如遇紧急危险请立即拨打 110。我可以帮你转接人工调解员。"
        mode == "listen" -> "${quoted}我听到你说「$said」。在「$scene」这件事上你承受了不少，愿意多讲讲最让你难受的是哪一部分吗？"
        else -> "${quoted}关于「$said」，我们可以把「$scene」拆开来看：发生了什么、你最在意什么、你希望接下来有什么不同。先从第一点说起好吗？"
    }
    return JSONObject().put("reply", reply).put("scene", scene).put("transfer", risky).put("professionalIntervention", risky)
        .put("replies", JSONArray(quickReplies.getValue(scene)))
}

/** The short quick replies offered under a reply, by the scene found in the user's text. */
private val quickReplies = mapOf(
    "安全风险" to listOf("我现在安全", "帮我转人工"),
    "离婚抉择" to listOf("我还没想好", "离婚要准备什么", "孩子怎么办"),
    "争吵冲突" to listOf("每次都是小事引起的", "吵完谁也不理谁", "我想好好说话"),
    "子女安排" to listOf("孩子还小", "怕影响孩子"),
    "经济压力" to listOf("钱总是不够用", "房子怎么分"),
    "信任危机" to listOf("我不知道还能不能信他", "我想弄清真相"),
    "情绪倾诉" to listOf("我很累", "说不清楚", "想有人听我说"),
)

/** Three wordings of the user's text for /api/relay/draft; a new round avoids the earlier ones. */
internal fun relayVariants(text: String, details: String, previous: List<String>): List<JSONObject> {
    val core = text.trim().trimEnd('。', '！', '!', '.', '？', '?')
    val extra = details.trim().takeIf { it.isNotBlank() }?.let { "另外，${it.trimEnd('。')}。" }.orEmpty()
    val forms = listOf(
        "温和表达" to "我想平静地和你说一件事：$core。${extra}我不是想争吵，只是希望你能听听我的想法。",
        "直接说明" to "我直接说吧：$core。${extra}希望你认真考虑后给我一个回应。",
        "先讲感受" to "这段时间我心里一直不太好受。$core。${extra}我很在意我们之间的关系。",
        "商量口吻" to "有件事我想了很久，想和你商量：$core。${extra}你怎么看？",
        "简短清楚" to "$core。${extra}方便的时候回复我一下。",
        "表达期待" to "$core。${extra}我希望我们都能往好的方向努力。",
    )
    val ordered = if (previous.isEmpty()) forms else forms.drop(3) + forms.take(3)
    return ordered.filter { it.second !in previous }.take(3)
        .mapIndexed { index, (title, body) -> JSONObject().put("id", "v${index + 1}").put("title", title).put("text", body) }
}

private fun question(id: Int, dimension: String, prompt: String, options: List<String>, dependsOn: Int? = null, showWhen: List<Int> = emptyList()) =
    JSONObject().put("id", id).put("dimension", dimension).put("prompt", prompt).put("options", JSONArray(options)).apply {
        dependsOn?.let { put("dependsOn", it).put("showWhen", JSONArray(showWhen)) }
    }

/** The served question bank. Options run from least to most concern, so an answer's index is its risk. */
internal fun questionBank(dual: Boolean): List<JSONObject> = listOfNotNull(
    question(1, "情感连接", "想到以后不再和对方一起生活，你的感受更接近哪一种？", listOf("非常难过，难以想象", "难过但也想改变", "比较平静", "更多是解脱")),
    question(2, "冲突与沟通", "最近一个月你们争吵或冷战的情况如何？", listOf("很少，能好好沟通", "偶尔争吵，能和好", "经常争吵或冷战", "争吵中有贬低、威胁或动手")),
    question(3, "冲突与沟通", "争吵之后，你们通常怎样收场？", listOf("一起谈开", "一方先让步", "拖着不了了之", "越来越僵")),
    question(4, "修复意愿", "你们双方是否愿意为这段关系做出具体改变？", listOf("双方都愿意", "一方愿意", "还在观望", "双方都不愿意")),
    question(5, "修复意愿", "你们是否愿意一起尝试婚姻咨询或第三方调解？", listOf("愿意", "可以考虑", "不太愿意", "完全不愿意")),
    question(6, "子女安排", "孩子是否被卷入你们的冲突？", listOf("没有孩子或没有卷入", "偶尔听到争吵", "经常目睹冲突", "被要求站队或受到伤害")),
    question(7, "子女安排", "如果生活安排发生变化，孩子的照护和情绪能否保持稳定？", listOf("可以稳定", "需要协调", "存在明显困难", "难以保证"), 6, listOf(1, 2, 3)),
    question(8, "财产与债务", "家庭财产和债务的情况你了解多少？", listOf("都清楚", "大部分清楚", "不少需要核查", "担心有隐瞒或转移")),
    question(9, "经济与住房", "如果分开，你的收入和住处能否维持自己的基本生活？", listOf("可以稳定维持", "基本可以", "需要家人支持", "目前无法维持")),
    question(10, "支持系统", "遇到难处时，身边有可以依靠的人吗？", listOf("有稳定支持", "有一两位", "支持有限", "几乎没有")),
    if (dual) question(11, "双方认知", "你认为对方如何看待你们现在的关系？", listOf("和我看法接近", "略有不同", "差别较大", "完全不知道对方怎么想")) else null,
)

internal fun safetyQuestions(): List<JSONObject> {
    fun item(id: String, title: String, vararg options: Pair<String, String>) =
        JSONObject().put("id", id).put("title", title).put("options", JSONArray(options.map { JSONObject().put("label", it.first).put("code", it.second) }))
    val usual = arrayOf("没有" to "NO", "不确定或不方便回答" to "UNSURE", "有" to "YES")
    return listOf(
        item("Q_SAFE_001", "最近是否发生过肢体伤害、强迫行为或摔砸物品？", *usual),
        item("Q_SAFE_002", "对方是否明确威胁过伤害你、子女或家人？", *usual),
        item("Q_SAFE_003", "对方是否严重限制你的出行、社交、工作、资金或账号？", "没有" to "NO", "偶尔或程度较轻" to "SOMETIMES", "经常或程度较重" to "YES"),
        item("Q_SAFE_004", "子女是否正在遭受伤害，或经常被卷入激烈冲突？", "没有" to "NO", "不确定" to "UNSURE", "有" to "YES"),
        item("Q_SAFE_005", "你或对方近期是否有自伤、伤人或严重失控的想法？", *usual),
        item("Q_SAFE_006", "现在邀请对方一起参与评估是否安全？", "安全" to "YES", "不确定" to "UNSURE", "不安全" to "NO"),
    )
}

private class Picked(val id: Int, val dimension: String, val prompt: String, val option: String, val index: Int, val risk: Int)

private fun picked(questions: Map<Int, JSONObject>, answers: Map<Int, Int>) = answers.toSortedMap().map { (id, answer) ->
    val question = questions[id]
    val options = question?.optJSONArray("options")
    val last = ((options?.length() ?: 4) - 1).coerceAtLeast(1)
    val index = answer.coerceIn(0, last)
    Picked(id, question?.optString("dimension").orEmpty().ifBlank { "其他" }, question?.optString("prompt").orEmpty().ifBlank { "第 $id 题" },
        options?.optString(index).orEmpty().ifBlank { "第 ${index + 1} 项" }, index, index * 100 / last)
}

private fun dimensionScores(rows: List<Picked>) = rows.groupBy { it.dimension }.mapValues { (_, list) -> list.sumOf { it.risk } / list.size }

private fun average(values: Collection<Int>) = if (values.isEmpty()) 0 else values.sum() / values.size

/** Up to three follow-ups, one for each answer at the concerning end, shown only while that answer stands. */
internal fun followUpQuestions(questions: Map<Int, JSONObject>, answers: Map<Int, Int>): List<JSONObject> =
    picked(questions, answers).filter { it.id < 100 && it.risk >= 60 }.sortedByDescending { it.risk }.take(3).map {
        question(100 + it.id, it.dimension, "你在「${if (it.prompt.length > 16) it.prompt.take(16) + "…" else it.prompt}」中选择了「${it.option}」。这种情况持续了多久？",
            listOf("不到一个月", "一到六个月", "半年到两年", "两年以上"), it.id, (it.index..3).toList())
    }

/** A question to confirm: the later one of two answers in one dimension at opposite ends. */
internal fun reviewCandidate(questions: Map<Int, JSONObject>, answers: Map<Int, Int>, reviewed: Set<Int>): Int? =
    picked(questions, answers).groupBy { it.dimension }.values.firstNotNullOfOrNull { rows ->
        rows.filter { row -> row.id !in reviewed && rows.any { abs(it.risk - row.risk) == 100 && it.id < row.id } }.map { it.id }.firstOrNull()
    }

private val dimensionActions = mapOf(
    "情感连接" to "每周安排一次不谈矛盾的相处时间，观察彼此的感受有没有变化",
    "冲突与沟通" to "约定争吵时先暂停 20 分钟，再用“我感到……因为……”开头重新谈",
    "修复意愿" to "各自写下愿意改变的一件具体小事，约定一个月后一起回看",
    "子女安排" to "不在孩子面前争吵，不让孩子传话或站队",
    "财产与债务" to "一起列出家庭收支和债务清单，减少因钱产生的猜疑",
    "经济与住房" to "制定三个月的家庭预算，明确各自承担的部分",
    "支持系统" to "各自找一位可信任的人定期交流，避免独自承受",
    "双方认知" to "借助传话筒或调解员，让双方把各自的看法说清楚",
)

private fun actionFor(dimension: String) = dimensionActions[dimension] ?: "围绕「$dimension」约定一次专门的沟通"

private fun directionTitle(score: Int) = when {
    score >= 65 -> "分开的准备值得认真评估"
    score >= 35 -> "先稳定局面，再做决定"
    else -> "关系仍有修复基础"
}

private const val DISCLAIMER_TAIL = "仅供参考，不构成任何法律或心理专业建议。"

/** The report of one side, shaped for parseAssessmentReport. */
internal fun assessmentReport(
    questions: Map<Int, JSONObject>,
    answers: Map<Int, Int>,
    facts: Map<String, String>,
    orientation: Map<String, String>,
    version: Int,
    riskLevel: String,
    joint: JSONObject?,
): JSONObject {
    val rows = picked(questions, answers)
    val dims = dimensionScores(rows)
    val score = average(dims.values)
    val concern = dims.filter { it.value >= 60 }.keys.toList()
    val steady = dims.filter { it.value <= 30 }.keys.toList()
    val fact = { key: String -> facts[key].orEmpty().trim() }
    val emotion = orientation.values.count { it == "emotion" }
    val material = orientation.values.count { it == "material" }
    val lean = when {
        emotion > material -> "你更看重情感上的感受，"
        material > emotion -> "你更看重现实生活的安排，"
        else -> ""
    }
    fun rowsOf(dimension: String) = rows.filter { it.dimension == dimension }
    fun worst(dimension: String) = rowsOf(dimension).maxByOrNull { it.risk }
    val unsafe = riskLevel in setOf("YELLOW", "RED") || (worst("冲突与沟通")?.risk ?: 0) == 100
    val children = worst("子女安排")?.takeIf { it.risk > 0 || fact("childNeeds").isNotBlank() }
    val property = worst("财产与债务")
    val housing = worst("经济与住房")
    fun advice(vararg items: String?) = JSONObject().put("advice", JSONArray(items.filterNotNull().filter { it.isNotBlank() }))
    val special = JSONObject()
    children?.let { special.put("children", advice("孩子目前的情况：${it.option}", "把接送、陪伴和费用写成清单，与对方逐项核对", fact("childNeeds").takeIf { n -> n.isNotBlank() }?.let { n -> "你提到孩子的需要：$n" })) }
    property?.let { special.put("propertyDebt", advice("你对财产债务的了解：${it.option}", if (it.risk >= 60) "尽快整理房产、存款、贷款和担保凭证并备份" else "保留好现有的财产凭证")) }
    if (unsafe) special.put("legalRisk", advice("安全筛查结果：${riskLevel}", "保存威胁或伤害的记录，必要时报警并咨询律师"))
    if (housing != null || fact("income").isNotBlank() || fact("housing").isNotBlank()) {
        special.put("housingSupport", advice(housing?.let { "你对分开后生活的判断：${it.option}" }, fact("income").takeIf { it.isNotBlank() }?.let { "收支情况：$it" }, fact("housing").takeIf { it.isNotBlank() }?.let { "居住安排：$it" }))
    }
    if (fact("maxCompromise").isNotBlank() || fact("separationConcerns").isNotBlank()) {
        special.put("agreement", advice(fact("maxCompromise").takeIf { it.isNotBlank() }?.let { "你的协商范围：$it" }, fact("separationConcerns").takeIf { it.isNotBlank() }?.let { "最担心的问题：$it" }, "协商前先写下可以让步和不能让步的部分"))
    }
    val trigger = listOf(fact("trigger"), fact("recentConflict")).filter { it.isNotBlank() }
        .ifEmpty { rows.maxByOrNull { it.risk }?.let { listOf("${it.prompt}：${it.option}") }.orEmpty() }
    return JSONObject()
        .put("score", score).put("scoreApplicable", true).put("assessmentVersion", version).put("safetyPriority", false)
        .put("direction", JSONObject().put("title", directionTitle(score)).put("summary",
            "${lean}本次综合风险参考分 $score / 100。" + (if (concern.isEmpty()) "暂无特别突出的风险方面。" else "较需关注：${concern.joinToString("、")}。")))
        .put("narrative", "本次共回答 ${rows.size} 题，涉及 ${dims.size} 个方面。" +
            dims.entries.joinToString("；") { "${it.key} ${it.value} 分" } + "。" +
            (if (steady.isEmpty()) "" else "相对稳定的方面：${steady.joinToString("、")}。"))
        .put("dimensions", JSONArray(dims.map { (title, value) ->
            JSONObject().put("title", title).put("score", value).put("applicable", true)
                .put("evidence", JSONArray(rowsOf(title).map { JSONObject().put("prompt", it.prompt).put("selectedOption", it.option) }))
        }))
        .put("contributions", JSONArray(rows.map {
            JSONObject().put("answerId", it.id).put("prompt", it.prompt).put("selectedOption", it.option)
                .put("contribution", it.risk / rowsOf(it.dimension).size / dims.size)
        }))
        .put("weighting", JSONObject().put("dimensions", JSONArray(dims.keys.map {
            JSONObject().put("title", it).put("weight", if (version >= 2) 100.0 / dims.size else 1.0 / dims.size)
        })))
        .put("concernDimensions", JSONArray(concern)).put("matchedDimensions", JSONArray(steady))
        .put("causeChain", JSONObject()
            .put("trigger", JSONArray(trigger))
            .put("repeatedPatterns", JSONArray(rows.filter { it.risk >= 60 }.map { "${it.dimension}：${it.option}" }))
            .put("possibleRootCauses", JSONArray(concern.map { "「$it」方面的困难持续存在（${dims[it]} 分）" } + listOf(fact("reason")).filter { it.isNotBlank() })))
        .put("specialAnalyses", special)
        .put("repairPath", JSONObject().put("actions", JSONArray(concern.ifEmpty { dims.keys.toList() }.take(4).map(::actionFor))))
        .put("separationPath", JSONObject()
            .put("safetyActions", JSONArray(if (unsafe) listOf("把证件、银行卡和重要资料的备份放在安全的地方", "如遇威胁或伤害，立即拨打 110 并保存证据") else emptyList()))
            .put("financialActions", JSONArray(listOfNotNull(property, housing).filter { it.risk > 30 }.map { "核对「${it.dimension}」：你的选择是「${it.option}」，先把相关凭证整理齐" }))
            .put("childActions", JSONArray(listOfNotNull(children).map { "先商量孩子的照护安排（目前：${it.option}），不让孩子承担大人的冲突" }))
            .put("legalQuestions", JSONArray(listOfNotNull(
                property?.let { "共同财产如何分割、债务由谁承担？" },
                children?.let { "孩子的抚养和抚养费如何确定？" },
                if (unsafe) "遇到威胁或伤害时可以申请哪些保护？" else null,
            ))))
        .put("nextSteps", JSONArray(concern.take(2).map { "先处理「$it」：${actionFor(it)}" } +
            listOfNotNull(if (facts.values.all { it.isBlank() }) "补充具体事实，让报告更贴近你的情况" else null)))
        .put("context", JSONObject(facts.toMap()))
        .put("clarificationNotes", JSONArray(listOf("trigger" to "导火索", "reason" to "最想解决的问题").filter { fact(it.first).isBlank() }
            .map { JSONObject().put("message", "尚未补充「${it.second}」，相关分析仅依据所选选项") }))
        .put("scoreExplanation", "分数由 ${rows.size} 道题的选项换算：每个方面取所选选项风险的平均值，再把 ${dims.size} 个方面等权平均。分数仅为风险参考，不代表离婚必要性或决策成熟度。")
        .put("disclaimer", "本结果依据你的 ${rows.size} 项选择计算生成，$DISCLAIMER_TAIL")
        .put("profileNotice", if (orientation.isEmpty()) "" else "你的取向：情感 $emotion 项、现实 $material 项、兼顾 ${orientation.size - emotion - material} 项。")
        .apply { joint?.let { put("jointReport", it) } }
}

/** The report when the safety screening came out hard: no relationship verdict, safety steps first. */
internal fun safetyReport(questions: Map<Int, JSONObject>, answers: Map<Int, Int>, safety: Map<String, String>, version: Int): JSONObject {
    val names = mapOf("Q_SAFE_001" to "近期的肢体伤害或强迫行为", "Q_SAFE_002" to "明确的伤害威胁", "Q_SAFE_003" to "严重的限制与控制",
        "Q_SAFE_004" to "子女受到伤害或被卷入冲突", "Q_SAFE_005" to "自伤或伤人的想法")
    val found = names.filterKeys { safety[it] == "YES" }.values
    return JSONObject()
        .put("score", average(dimensionScores(picked(questions, answers)).values)).put("scoreApplicable", false)
        .put("assessmentVersion", version).put("safetyPriority", true)
        .put("direction", JSONObject().put("title", "安全优先").put("summary",
            "安全筛查中你提到：${found.joinToString("、")}。在安全得到保障之前，本次不给出关系走向的判断，也不会邀请对方参与。"))
        .put("narrative", "你的安全比任何决定都重要。")
        .put("separationPath", JSONObject().put("safetyActions", JSONArray(listOf("如遇紧急危险，立即拨打 110", "把证件和重要资料的备份放在安全的地方", "联系可信任的亲友，或拨打妇联维权热线 12338"))))
        .put("nextSteps", JSONArray(listOf("先确认自己此刻是否安全", "需要时可以联系人工调解员或律师")))
        .put("scoreExplanation", "安全优先时分数不作为参考。")
        .put("disclaimer", "本结果依据安全筛查的回答生成，$DISCLAIMER_TAIL")
}

/** The joint analysis of a two-person session, from both sides' answers to the same questions. */
internal fun jointReport(questions: Map<Int, JSONObject>, ownerAnswers: Map<Int, Int>, partnerAnswers: Map<Int, Int>, version: Int): JSONObject {
    val owner = picked(questions, ownerAnswers)
    val partner = picked(questions, partnerAnswers)
    val ownerDims = dimensionScores(owner)
    val partnerDims = dimensionScores(partner)
    val ownerScore = average(ownerDims.values)
    val partnerScore = average(partnerDims.values)
    val gaps = ownerDims.keys.filter { it in partnerDims }.associateWith { abs(ownerDims.getValue(it) - partnerDims.getValue(it)) }
    val misalignment = average(gaps.values)
    val discuss = gaps.filter { it.value >= 30 }.keys.toList()
    val bothHigh = gaps.keys.filter { ownerDims.getValue(it) >= 50 && partnerDims.getValue(it) >= 50 }
    val bothLow = gaps.keys.filter { ownerDims.getValue(it) <= 30 && partnerDims.getValue(it) <= 30 }
    fun choice(rows: List<Picked>, dimension: String) = rows.filter { it.dimension == dimension }.joinToString("、") { it.option }
    val together = (ownerScore + partnerScore) / 2
    return JSONObject()
        .put("status", "READY").put("ownerScore", ownerScore).put("partnerScore", partnerScore)
        .put("summary", "发起方 $ownerScore 分，受邀方 $partnerScore 分，双方认知差异 $misalignment / 100。")
        .put("direction", JSONObject().put("title", directionTitle(together))
            .put("summary", "双方平均风险参考分 $together。" + (if (discuss.isEmpty()) "双方的看法大体一致。" else "看法差别较大的方面：${discuss.joinToString("、")}。"))
            .put("actions", JSONArray((discuss + bothHigh).distinct().ifEmpty { gaps.keys.toList() }.take(4).map(::actionFor)))
            .put("repairActions", JSONArray(discuss.map { "就「$it」各自说明选择的原因：发起方「${choice(owner, it)}」，受邀方「${choice(partner, it)}」" }))
            .put("separationActions", JSONArray(if (together >= 50) listOf("如果决定分开，先各自写下孩子、住房和财产方面的底线", "在调解员协助下逐项核对，避免当面激化冲突") else emptyList())))
        .put("misalignment", JSONObject().put("maxScore", 100).put("score", misalignment).put("complete", gaps.isNotEmpty())
            .put("dimensions", JSONArray(gaps.map { (title, points) -> JSONObject().put("title", title).put("points", points).put("needsDiscussion", points >= 30) })))
        .put("sharedFocus", JSONArray(bothHigh.map { "双方都认为「$it」需要关注" } + bothLow.map { "双方都认为「$it」相对稳定" }))
        .put("topicActions", JSONArray(discuss.map {
            JSONObject().put("title", it).put("actions", JSONArray(listOf("发起方选择「${choice(owner, it)}」，受邀方选择「${choice(partner, it)}」，先各自讲讲原因", "约定一次只谈「$it」的 30 分钟沟通，必要时请调解员在场")))
        }))
        .put("actionLinks", JSONArray(listOfNotNull(if (discuss.isNotEmpty()) "relay" else null, if (together >= 60 || misalignment >= 40) "mediator" else null).map { JSONObject().put("key", it) }))
        .put("note", "联合分析只依据双方各自的自述，不代表任何一方的对错。")
        .put("backgroundClarifications", JSONArray(discuss.map { JSONObject().put("message", "双方在「$it」上相差 ${gaps[it]} 分，建议先核对事实再讨论") }))
        .put("cognitiveAlignment", JSONArray(gaps.map { (title, points) -> JSONObject().put("title", title).put("status", if (points < 30) "SIMILAR_REPORTED_VIEWS" else "NEEDS_CLARIFICATION") }))
        .put("differences", JSONArray(owner.filter { row -> partner.any { it.id == row.id && abs(it.risk - row.risk) >= 60 } }
            .map { JSONObject().put("dimension", it.dimension).put("prompt", it.prompt) }))
        .put("assessmentVersion", version)
}
