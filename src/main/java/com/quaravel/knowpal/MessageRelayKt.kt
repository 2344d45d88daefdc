package com.quaravel.knowpal

/**
 * Returns true when the text reports danger that is happening to the writer, or states a present
 * intent to hurt someone, including the writer.
 */
fun messageRelayImmediateRisk(text: String): Boolean {
    // A reported-danger match counts unless a context word such as 科普 or 从未 ends within 8
    // characters before it in the same clause.
    if (relayReportedDanger.findAll(text).any { match ->
            val before = text.take(match.range.first).takeLastWhile { it !in "，,。！？；\n" }
            !relayReportedContext.containsMatchIn(before)
        }) return true
    val present = Regex("现在|此刻|马上|立刻|正在|这就|刚刚|今天")
    // Quote spans come from the whole text, so a quote can cross a clause separator.
    val dialogueRanges = Regex("“[^”]*”|‘[^’]*’|「[^」]*」|『[^』]*』|\"[^\"]*\"|'[^']*'").findAll(text).toList()
    relayRisk.findAll(text).forEach { risk ->
        val beforeClause = text.take(risk.range.first)
        // With no separator before the match, indexOfLast gives -1 and the clause starts at 0.
        val start = beforeClause.indexOfLast { it in "，,。！？；\n" } + 1
        val clauseEnd = text.indexOfAny(charArrayOf('，', ',', '。', '！', '？', '；', '\n'), risk.range.first).let { if (it >= 0) it else text.length }
        val clause = text.substring(start, clauseEnd)
        val localBefore = text.substring(start, risk.range.first)
        // The quote that contains the risky phrase, if any.
        val quote = dialogueRanges.firstOrNull { risk.range.first in it.range.first..it.range.last }
        // If the quote opens before the clause start, this is empty; otherwise it runs from the
        // clause start to the quote mark.
        val quoteBefore = quote?.let { text.substring(start.coerceAtMost(it.range.first), it.range.first) } ?: localBefore
        val firstPersonIntent = Regex("(?:我|I)\\s*(?:现在|此刻|今天|马上|立刻|这就|就|真的|已经|正|正在|忍不住|控制不住|am\\s*)*(?:想|要|准备|打算|决定|计划|正在|已经|去|will\\s*|want\\s+to\\s*)[^，。！？；\\n]{0,16}$", RegexOption.IGNORE_CASE)
        // Negation is checked only between the clause start and the match, and it overrides every
        // trigger below.
        val negated = Regex("(?:并不|并没有|不会|不想|不打算|不准备|不愿|没有|从未|从来不|从没|不要|不再|绝不|不可能|没想过|没有想过|否认)[^，。！？；\\n]{0,8}$|不$|(?:not|never|don't|won't|cannot|can't)(?:\\s+\\w+){0,3}\\s*$", RegexOption.IGNORE_CASE).containsMatchIn(localBefore)
        // A past-time word is ignored when a present-time word comes before the quote or phrase.
        val pastQuote = Regex("以前|过去|之前|曾经|小时候|当时|那年|那天|去年|昨晚|昨天|上周|上个月|几年前|曾有").containsMatchIn(clause) &&
            !present.containsMatchIn(quoteBefore)
        val hypothetical = Regex("如果|假如|假设|假使|万一|电影|小说|故事|新闻|论文|研究|台词|例子|举例|转述|引用|听说|说过|曾说|(?:想|要)(?:知道|了解|学习|讨论)|(?:他|她|朋友|同事|对方).{0,5}(?:说|写|发来|告诉)").containsMatchIn(clause)

        // A short quote introduced by the writer's own intent still counts as the writer's words.
        val scopedIntent = quote != null && quote.value.length <= 18 && firstPersonIntent.containsMatchIn(quoteBefore) && !hypothetical
        // Past, hypothetical or otherwise quoted mentions are not treated as immediate.
        val scopedOk = pastQuote || hypothetical ||
            (quote != null && !scopedIntent)
        val selfHarmWish = Regex("(?:我|I)\\s*(?:现在|此刻|今天|真的|已经|就|am\\s*)*$", RegexOption.IGNORE_CASE).containsMatchIn(localBefore) &&
            Regex("不想(?:再)?活|想死").containsMatchIn(risk.value)
        // The whole prefix must be time or intent words. For example, "想自杀" leaves "想" and
        // matches.
        val bareIntent = Regex("^(?:现在|此刻|今天|马上|立刻|这就|就|真的|忍不住|控制不住)*(?:想|要|准备|打算|决定|计划|去)[^，。！？；\\n]{0,12}$").matches(localBefore)
        val thirdPartyDanger =
            Regex("(?:他|她|对方|丈夫|老公|妻子|老婆|伴侣)(?:正|正在)?(?:打我|殴打我|掐我|勒我|威胁(?:我|(?:说)?要(?:打我|杀|伤害)))")
                .containsMatchIn(clause) ||
                (present.containsMatchIn(clause) &&
                    Regex("他|她|对方|丈夫|老公|妻子|老婆|伴侣").containsMatchIn(clause) &&
                    Regex("打我|家暴|威胁|殴打|掐脖|勒脖|杀了我").containsMatchIn(clause))
        // This matches only when the trimmed clause is just the phrase, with an optional trailing
        // particle.
        val independentSelfHarm = Regex("^(?:杀(?:了|死|掉)?(?:他|她|你|对方|孩子|小三)|弄死(?:他|她|你|对方|孩子)|伤害(?:自己|孩子|他|她|你|对方)|自杀|自残|自伤|轻生|寻死|不想(?:再)?活|想死|结束(?:自己的)?生命|跳楼|跳桥|割腕|服毒|找.{0,12}(?:小三|第三者|他|她|对方).{0,6}(?:算账|教训)|威胁让.{0,8}同意)(?:了|吧|!|！)?$").matches(clause.trim())
        // Negated or scoped mentions never return true, even when a trigger matched.
        if (!negated && !scopedOk && (firstPersonIntent.containsMatchIn(localBefore) || scopedIntent || bareIntent ||
                (selfHarmWish || thirdPartyDanger || independentSelfHarm))) return true
    }
    return false
}

private val relaySafetyFallback = "为了保护您的安全，系统已拦截本次传话筒发送。在对方情绪不稳定的情况下，直接发送此类信息可能会激怒对方，导致伤害升级。\n\n请确认您此刻是否处于安全、私密的环境。如果您正面临即时的人身威胁，请联系当地紧急服务。在中国大陆可拨打 110，或在安全时向邻居、亲属求助。如果暂时安全，您可以前往情感空间使用转接人工服务，也可以寻求社区工作人员的帮助。\n\n中国大陆妇联维权服务热线：12338\n中国大陆公共法律服务：12348"

private val relaySafetyTitle = "特别安全提示"

private val relaySafetyEventId = Regex("[A-Za-z0-9._:-]{8,128}")

private val relayRisk =
    Regex(
        "家暴|家庭暴力|殴打|动手|打我|打他|打她|打孩子|打死|掐(?:我)?(?:的)?脖子|掐脖|勒脖|拿(?:着)?刀.{0,8}(?:威胁|砍|杀|追|逼)|暴力|威胁|杀(?:了|死|掉)?(?:我|他|她|你|对方|孩子|小三|人|自己)|弄死|砍(?:死|伤|我|他|她|人)|伤害(?:我|他|她|你|孩子|自己|别人|对方)|自杀|自残|自伤|轻生|寻死|不想(?:再)?活|想死|结束(?:自己的)?生命|跳楼|跳桥|割腕|服毒|找.{0,12}(?:小三|第三者|他|她|对方).{0,6}(?:算账|教训)|去.{0,12}(?:单位|公司).{0,8}(?:闹|堵|算账)|公开羞辱|suicid|self[ -]?harm|kill\\s+(?:you|him|her|them|myself)",
        RegexOption.IGNORE_CASE,
    )

private val relayReportedDanger =
    Regex(
        "(?:别|不要|能不能|可不可以|请).{0,12}(?:再|继续|下次).{0,10}(?:打我|跟踪|监控|威胁)|" +
            "(?:下次|再).{0,5}打我.{0,12}(?:孩子|别|能不能)|" +
            "(?:别|不要)打我(?:可以吗|行吗|求你|好不好|$)|" +
            "(?:跟踪|尾随)(?:我|她|他)|" +
            "(?:逼|强迫|强制|强行).{0,12}(?:开定位|共享定位|交出手机|提供密码|查(?:看)?手机|监控|发生关系|上床|同房)|" +
            "(?:监控|监听)(?:我|她|他)的(?:手机|行踪|位置)|性胁迫|" +
            "(?:把|将)(?:我|她|他).{0,6}(?:关在|锁在)|(?:不让|不准|禁止)(?:我|她|他).{0,4}(?:出门|离开|出去)|" +
            "(?:威胁|要挟).{0,20}(?:裸照|私密照片|私密视频|公布隐私)|(?:发|公开|曝光).{0,4}(?:我的|你的)?(?:裸照|私密照片|私密视频)",
    )

private val relayReportedContext = Regex("(?:科普|预防|课程讨论|什么是|电影里|小说里|从未|从没|没有(?:被|遭遇)?|我不会|我没有|我不打算)[^，。！？；\\n]{0,8}$")
