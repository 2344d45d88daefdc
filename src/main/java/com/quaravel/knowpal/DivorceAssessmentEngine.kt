/*
 * Holds a fixed bank of thirty multiple-choice questions about a marriage and works out which of
 * them to show, given the answers recorded so far. visibleQuestions indexes the bank by id and
 * keeps, in bank order, each question that passes the recursive visible check. Visibility chains:
 * a question shows only if each of its conditions points at a question that is itself visible and
 * whose recorded answer is among the accepted values. Answers are keyed by question id, so the
 * list should be recomputed after every answer change.
 */
package com.quaravel.knowpal

object DivorceAssessmentEngine {
    /**
     * Ids run 1 to 30 in list order and each entry lists four options. Entries from id 13 to 29
     * pass two extra arguments, a number and a set of integers; ids 1 to 12 and 30 pass none.
     */
    val questions = listOf(
        AssessmentQuestion(1, "情感依恋深度", "想到离婚后不再每天见到对方，你更接近哪种感受？", listOf("痛苦并难以想象", "既痛苦又想改变", "比较平静", "更多是解脱")),
        AssessmentQuestion(2, "冲突频率与性质", "你们平均每周争吵几次？是否有批评、贬低、互相指责、冷战或肢体冲突？", listOf("很少且能修复", "偶尔争吵但可沟通", "频繁争吵或冷战", "存在暴力、威胁或持续贬低")),
        AssessmentQuestion(3, "修复意愿", "你和对方是否愿意继续沟通、尝试婚姻咨询或作出具体改变？", listOf("双方都愿意", "一方愿意", "暂时观望", "双方都不愿意")),
        AssessmentQuestion(4, "法定过错证据", "是否存在重婚、同居、家暴、虐待遗弃、赌博吸毒等行为？是否留有证据？", listOf("没有相关情况", "有疑虑但尚未核实", "已经发生且有部分证据", "正在持续或存在明显人身风险")),
        AssessmentQuestion(5, "子女意愿", "孩子是否表达过希望跟谁生活？孩子的年龄和意愿是如何了解的？", listOf("没有明确表达", "倾向与双方保持联系", "倾向由我照料", "倾向由对方照料")),
        AssessmentQuestion(6, "债务风险", "是否有共同债务、对外担保或你不了解的借款？债务用途是否清楚？", listOf("没有或已核实清楚", "有共同债务且基本清楚", "有部分用途不清楚", "存在重大隐性债务或担保风险")),
        AssessmentQuestion(7, "财产复杂度", "双方名下是否有房产、车辆、公司股权、股票、知识产权或其他复杂资产？", listOf("资产较少且清楚", "有一项需要协商", "有多项资产需要核查", "资产复杂或存在隐匿转移疑虑")),
        AssessmentQuestion(8, "分居时长", "你们是否因感情不和分居？分居多久，期间是否仍有稳定联系？", listOf("没有分居", "分居不足半年", "分居半年至两年", "分居已满两年且关系持续疏离")),
        AssessmentQuestion(9, "日常抚养模式", "孩子平时主要由谁接送、辅导、照料和陪伴入睡？这种安排持续多久？", listOf("双方较均衡", "主要由我照料", "主要由对方照料", "主要由长辈或其他人照料")),
        AssessmentQuestion(10, "经济依赖度", "离婚后你的收入和住房条件能否覆盖自己及子女的基本生活支出？", listOf("可以稳定覆盖", "基本可以覆盖", "需要对方或家人支持", "目前无法覆盖基本支出")),
        AssessmentQuestion(11, "家庭支持系统", "父母、亲友或其他支持系统能否提供经济、住房、照料或情绪支持？", listOf("支持充分且稳定", "有一定支持", "支持有限", "几乎没有可依靠的支持")),
        AssessmentQuestion(12, "家务劳动贡献", "你是否为家务、育儿或照料家庭成员牺牲了职业发展或收入机会？", listOf("没有明显影响", "有少量影响", "影响较大", "基本中断职业发展")),
        AssessmentQuestion(13, "法律信息与证据准备", "对于可能涉及的离婚原因、财产、债务和抚养问题，你目前掌握了多少可核实材料？", listOf("基本不了解", "了解部分情况但材料不足", "已有部分材料可核对", "关键材料较完整"), 4, setOf(1, 2, 3)),
        AssessmentQuestion(14, "法律信息与证据准备", "你是否需要先获得律师对财产、债务、抚养或人身安全问题的具体解释？", listOf("暂时不需要", "希望了解一般规则", "需要针对我的情况咨询", "已经在寻求律师帮助"), 4, setOf(1, 2, 3)),
        AssessmentQuestion(15, "子女稳定与照护", "如果生活安排发生变化，孩子的学校、居住、照护和情绪支持能否保持稳定？", listOf("可以稳定维持", "大体可以但需要协调", "存在明显困难", "目前无法保证稳定"), 5, setOf(1, 2, 3)),
        AssessmentQuestion(16, "子女稳定与照护", "双方是否能够在不让孩子承受冲突的前提下共同讨论照护安排？", listOf("可以合作", "需要第三方协助", "经常因照护发生冲突", "完全无法合作"), 5, setOf(1, 2, 3)),
        AssessmentQuestion(17, "子女稳定与照护", "你能否提供持续、可核实的日常照护安排和支持人员？", listOf("安排清楚且稳定", "基本有安排", "安排仍不稳定", "目前没有可执行安排"), 9, setOf(1, 2, 3)),
        AssessmentQuestion(18, "财产债务专项", "婚姻期间的重要财产来源、登记状态和实际使用情况是否清楚？", listOf("都清楚", "大部分清楚", "有多项需要核查", "存在隐匿或转移疑虑"), 7, setOf(1, 2, 3)),
        AssessmentQuestion(19, "财产债务专项", "共同债务是否能够区分借款人、用途、共同生活支出和个人支出？", listOf("可以清楚区分", "大部分可以区分", "有不少争议", "完全不清楚或风险很高"), 6, setOf(1, 2, 3)),
        AssessmentQuestion(20, "财产债务专项", "你是否有独立的账户、重要证件和财产债务资料备份？", listOf("都有安全备份", "部分有备份", "备份不完整", "没有且可能受到限制"), 6, setOf(2, 3)),
        AssessmentQuestion(21, "住房与经济安排", "如果分居或离婚，你是否有可持续的居住方案？", listOf("已有稳定住房", "短期有安排但需调整", "需要依靠亲友或临时居住", "目前没有安全稳定住所"), 10, setOf(1, 2, 3)),
        AssessmentQuestion(22, "住房与经济安排", "你能否在不依赖对方持续支付的情况下覆盖基本生活和必要照护支出？", listOf("可以", "基本可以但压力较大", "需要阶段性支持", "目前无法覆盖"), 10, setOf(1, 2, 3)),
        AssessmentQuestion(23, "关系修复条件", "如果继续尝试修复，你认为最需要对方持续改变的具体行为是什么？", listOf("沟通方式", "责任和照料分配", "忠诚、边界或安全问题", "目前看不到可执行改变"), 3, setOf(0, 1, 2)),
        AssessmentQuestion(24, "关系修复条件", "双方是否愿意接受婚姻咨询、心理支持或第三方调解？", listOf("双方愿意", "一方愿意", "需要先了解再决定", "双方都不愿意"), 3, setOf(0, 1, 2)),
        AssessmentQuestion(25, "分离准备与时间", "你对分居、协议沟通或正式离婚的时间安排是否已经形成初步计划？", listOf("还没有计划", "有想法但不确定", "已有阶段性计划", "正在执行计划"), 8, setOf(1, 2, 3)),
        AssessmentQuestion(26, "分离准备与时间", "你最希望通过本次评估得到哪类帮助？", listOf("判断是否还有修复空间", "梳理分居和离婚准备", "了解子女与财产安排", "确认安全和法律风险"), 3, setOf(2, 3)),
        AssessmentQuestion(27, "心理与支持需要", "最近这段关系压力是否已经明显影响睡眠、工作、饮食或日常照护？", listOf("没有明显影响", "偶尔受影响", "经常受影响", "已经难以维持日常生活"), 11, setOf(1, 2, 3)),
        AssessmentQuestion(28, "心理与支持需要", "当你做出下一步决定时，身边是否有可信任的人可以陪同或提供实际支持？", listOf("有稳定支持", "有一两位可以联系", "支持有限", "没有可以依靠的人"), 11, setOf(1, 2, 3)),
        AssessmentQuestion(29, "安全与专业支持", "如果存在威胁、暴力、控制或重大财产风险，你是否愿意优先接受专业人员的安全和法律建议？", listOf("愿意立即接受", "希望先了解渠道", "暂时不确定", "目前不方便接受"), 4, setOf(2, 3)),
        AssessmentQuestion(30, "安全与专业支持", "完成评估后，你希望下一步先做什么？", listOf("和对方进行一次安全的结构化沟通", "咨询律师了解权益", "安排心理或婚姻咨询", "先整理资料并观察一段时间"))
    )

    /**
     * The bank is a parameter, so any question list can be filtered, not only this object's own.
     * Questions with no conditions always pass. An answer left in the map for a question that has
     * since become hidden does not reveal its dependents, because the source's own visibility is
     * checked first.
     */
    fun visibleQuestions(bank: List<AssessmentQuestion>, answers: Map<Int, Int>): List<AssessmentQuestion> {
        // With duplicate ids, associateBy keeps the last entry, so conditions resolve against that
        // later question.
        val byId = bank.associateBy { it.id }
        return bank.filter { visible(byId, answers, it) }
    }

    // A question is visible when every condition's source question is itself visible and was
    // answered with one of the accepted values; `path` guards against cyclic dependencies.
    private fun visible(
        byId: Map<Int, AssessmentQuestion>,
        answers: Map<Int, Int>,
        question: AssessmentQuestion?,
        path: Set<Int> = emptySet()
    ): Boolean {
        // A missing source question (null lookup) hides the dependent. An id already on the
        // current chain means a cycle, and the whole chain resolves to hidden rather than
        // recursing forever.
        if (question == null || question.id in path) return false
        // Both condition sources are merged, so showIf entries and the dependsOn/showWhen pair
        // must all hold together.
        val conditions = question.showIf + listOfNotNull(
            question.dependsOn?.let { AssessmentQuestionCondition(it, question.showWhen) }
        )
        // Each condition is checked in two steps: the source question must itself be visible, and
        // its answer must be one of the accepted values. For example, with a condition on id 4
        // accepting {1, 2, 3}, answers {4 to 2} pass while {4 to 0} fails. A map with no entry for
        // 4 also fails, since the null lookup is not in the set. An empty condition list makes all
        // return true.
        return conditions.all { condition ->
            visible(byId, answers, byId[condition.id], path + question.id) &&
                answers[condition.id] in condition.values
        }
    }
}
