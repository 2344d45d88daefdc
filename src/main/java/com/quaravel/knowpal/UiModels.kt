/*
 * Declares top-level read-only lists of static UI content, each pairing Chinese display text with
 * drawable resources, enum values or colors. Nothing is fetched or changed here. Kotlin builds
 * these values once, when the file's top-level properties are first accessed.
 */
package com.quaravel.knowpal

import androidx.compose.ui.graphics.Color

/**
 * Three pages; each passes a title, a body with lines separated by \n, a drawable and an opaque
 * ARGB background color.
 */
val onboardingSteps = listOf(
    OnboardingStep("隐私优先，安全可信", "正式服务通过 HTTPS 传输\n本机聊天与登录令牌加密保存\n请阅读隐私政策了解数据处理方式", R.drawable.ic_lock, Color(0xFFFDF2F0)),
    OnboardingStep("AI智能咨询，随时陪伴", "基于深度学习的情感识别引擎\n精准感知您的情绪状态\n提供专业、温暖的陪伴与建议", R.drawable.ic_ai, Color(0xFFF0F4FA)),
    OnboardingStep("全面评估，科学指导", "10 个评估维度 · 根据情况调整提问\n涵盖感情、子女和现实安排\n帮助您梳理下一步", R.drawable.ic_bulb, Color(0xFFF2F8F5))
)

/**
 * Five entries; each ties a label and drawable to a different QuickActionType value.
 */
val quickActions = listOf(
    QuickAction("离婚决策评估", R.drawable.ic_relation_assess, QuickActionType.Assessment),
    QuickAction("法律问卷", R.drawable.ic_legal, QuickActionType.Questionnaire),
    QuickAction("人工专家", R.drawable.ic_expert, QuickActionType.Human),
    QuickAction("情感知识", R.drawable.ic_emotion_knowledge, QuickActionType.Knowledge),
    QuickAction("传话筒", R.drawable.ic_messages, QuickActionType.MessageRelay)
)

/**
 * Ten bare label strings with no ids, so anything that matches on them depends on the exact text.
 */
val conflictChips = listOf("经济财务纠纷", "家务分工不平衡", "子女教育分歧", "婆媳/翁婿关系冲突", "婚外情感危机", "性生活不和谐", "家庭角色冲突", "个人空间边界", "情感冷漠与沟通障碍", "离婚相关法律问题")

/**
 * Read counts, favorites and ages are preformatted display strings with emoji prefixes, not
 * numbers, so they cannot be sorted or updated numerically.
 */
val articles = listOf(
    ArticleItem("📖", "夫妻沟通的五个黄金法则：学会\"非暴力沟通\"", "👁 2.3k 阅读", "❤ 186 收藏", "📅 3天前"),
    ArticleItem("💡", "婚姻法新规解读：2024年离婚财产分割最新变化", "👁 5.1k 阅读", "❤ 423 收藏", "📅 1周前"),
    ArticleItem("🎯", "如何判断你们的关系是否健康？12个维度自我检测", "👁 1.8k 阅读", "❤ 97 收藏", "📅 2周前")
)
/**
 * Six entries, each with a different ProfileAction; the conversations entry reuses the ic_messages
 * icon from the quick actions.
 */
val profileMenu = listOf(
    ProfileMenuItem("离婚决策评估记录", "查看历史评估报告", R.drawable.ic_relation_record, ProfileAction.Assessment),
    ProfileMenuItem("情感空间记录", "查看或删除自己的对话", R.drawable.ic_messages, ProfileAction.Conversations),
    ProfileMenuItem("法律问卷记录", "离婚法律风险预评估", R.drawable.ic_legal_record, ProfileAction.Questionnaire),
    ProfileMenuItem("反馈与建议", "帮助我们做得更好", R.drawable.ic_feedback, ProfileAction.Feedback),
    ProfileMenuItem("关于知伴", "版本信息", R.drawable.ic_about, ProfileAction.About),
    ProfileMenuItem("隐私政策", "查看数据处理与个人信息权利", R.drawable.ic_privacy, ProfileAction.Agreement)
)

/**
 * Dimensions are numbered 1 to 10 in list order, and every one starts with 0 as its last argument.
 */
val assessmentV2Dimensions = listOf(
    DimensionPoint(1, "情感依恋与修复意愿", "现在还想亲近吗？愿意尝试哪些改变？", 0),
    DimensionPoint(2, "冲突模式与沟通状态", "遇到分歧时，能否听完彼此的理由？", 0),
    DimensionPoint(3, "核心价值观契合度", "花钱、育儿、边界和未来计划能否协商？", 0),
    DimensionPoint(4, "亲密关系与生理需求", "双方能否尊重彼此的意愿与身体边界？", 0),
    DimensionPoint(5, "经济生存能力", "独立生活所需的住房、收入和照护能否落实？", 0),
    DimensionPoint(6, "子女羁绊与敏感度", "怎样安排照护、居住和情绪支持？", 0),
    DimensionPoint(7, "社会支持与外部压力", "有哪些实际可依靠的人与资源？", 0),
    DimensionPoint(8, "伤害程度", "是否有需要优先处理的伤害或安全问题？", 0),
    DimensionPoint(9, "财产与债务拉扯度", "财产和债务需要核对哪些信息？", 0),
    DimensionPoint(10, "分居与现状维持成本", "维持或改变现状，各需要哪些准备？", 0)
)
/**
 * Three-message sample. Only the last message passes two extra lists: three mood labels, then
 * three follow-up prompts.
 */
val chatSeed = listOf(
    ChatMessage("您好，我是知伴AI助手。我会认真倾听您的困扰，并用专业知识为您提供支持。\n\n请放心，我们的对话是完全保密的。您可以自由地分享任何您想说的。今天有什么想和我聊聊的吗？", MessageRole.Ai),
    ChatMessage("最近和老公总是因为钱的事情吵架，他花钱大手大脚，我觉得完全没有规划，真的很心累……", MessageRole.User),
    ChatMessage("我能感受到您的焦虑和疲惫。财务分歧确实是很多夫妻面临的常见问题，您愿意为此寻求帮助，说明您很重视这段关系。\n\n我注意到这个问题可能涉及几个方面：消费观念差异、家庭财务规划、以及沟通方式。让我帮您梳理一下……", MessageRole.Ai, listOf("😰 焦虑", "😢 疲惫", "😤 不满"), listOf("💰 财务规划建议", "🗣 如何沟通", "📊 做个评估"))
)
