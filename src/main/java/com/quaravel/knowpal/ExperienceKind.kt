/*
 * Lists the three kinds of experience that can be rated. Each kind carries a short lowercase code
 * and the Chinese wording for its feedback question and research-sharing prompt.
 */
package com.quaravel.knowpal

/**
 * code is a short lowercase key, distinct for each constant, unlike the display text fields.
 */
enum class ExperienceKind(
    val code: String,
    val label: String,
    val question: String,
    val researchIntro: String,
    val researchExplanation: String,
    val shareLabel: String,
    val declineLabel: String
) {
    /**
     * Chat's research intro is a short heading, while the other two intros are full sentences.
     */
    Chat(
        code = "chat",
        label = "情感空间",
        question = "这次交流对你有帮助吗？",
        researchIntro = "传递微光：",
        researchExplanation = "为了帮助更多正在经历情感迷茫的人，我们希望能将本次对话",
        shareLabel = "愿意分享，帮助他人",
        declineLabel = "不授权，仅保留常规记录"
    ),
    /**
     * Declining here keeps the data only as the user's personal report.
     */
    Assessment(
        code = "assessment",
        label = "离婚决策评估",
        question = "这次评估数据对你有帮助吗？",
        researchIntro = "助力研究：面对婚姻的十字路口，理性参考能帮助人们减少内耗与伤害，",
        researchExplanation = "为了帮助更多面临婚姻抉择的人，我们希望能将本次评估数据",
        shareLabel = "愿意匿名分享，帮助他人",
        declineLabel = "不授权，仅留作个人报告记录"
    ),
    Relay(
        code = "relay",
        label = "传话筒",
        question = "这次传话筒功能对你有帮助吗？",
        researchIntro = "助力研究：为了让AI更懂“沟通的艺术”，写出更贴合真实心境的调和话术。",
        researchExplanation = "我们希望能将本次生成的对话文本",
        shareLabel = "愿意匿名分享，帮助他人",
        declineLabel = "不授权，仅保留常规记录"
    )
}
