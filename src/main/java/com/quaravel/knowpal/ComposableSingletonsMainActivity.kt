/*
 * Holds eleven prebuilt composable lambdas, each showing one fixed Text: four dialog titles that
 * take only the composer, and seven button contents that also take a RowScope. Each private field
 * is built once by composableLambdaInstance under its own key and kept for the life of the object.
 * The public getters hand out those same instances, typed as composable slots. Every body follows
 * the same order: record source information, ask the composer whether to run, then either emit the
 * Text between optional trace events or skip to the group end. They can only run inside
 * composition, because every body needs the live Composer passed to it.
 */
package com.quaravel.knowpal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.composableLambdaInstance
import com.quaravel.knowpal.ui.theme.primary

// Cached composable lambdas holding the static texts of MainActivity's dialogs and buttons.
@OptIn(InternalComposeApi::class)
object ComposableSingletonsMainActivity {
    /**
     * Title lambdas have the (Composer, changed) shape, so a plain cast to Function2 works here.
     * The number -56214287 is the key given to composableLambdaInstance, and the same number is
     * passed to traceEventStart below. The false argument fills the tracked parameter.
     */
    private val invitationUnavailableTitle: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -56214287, false,
        { composer: Composer, changed: Int ->
            sourceInformation(composer, "C2109@115592L14:MainActivity.kt#k5xyfu")
            // The first argument is true unless the two low bits of changed are exactly 2. For
            // example, changed = 2 gives 2 and 3 = 2, so the composer may skip. changed = 0 or 3
            // makes it run the body, and changed and 1 = 1 passes the force bit.
            if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                // Trace events are only written while a trace is being recorded. Start and end sit
                // in the same branch, so a skipped call writes neither and they stay balanced.
                if (isTraceInProgress()) {
                    traceEventStart(
                        -56214287, changed, -1,
                        "com.quaravel.knowpal.ComposableSingletons\$MainActivityKt.lambda\$-56214287.<anonymous> (MainActivity.kt:2109)"
                    )
                }
                // emit passes 0 as the changed flags. Text therefore gets no stability hints from
                // this call and compares its own parameters.
                composer.emit { Text(
                    text = "邀请暂未打开"
                ) }
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                // When the composer allows skipping, this keeps the output from the last run of
                // this group instead of emitting the Text again.
                composer.skipToGroupEnd()
            }
            // The trailing Unit matches the Unit return type of Function2 and Function3.
            Unit
        }) as Function2<Composer, Int, Unit>

    /**
     * Button lambdas take RowScope first, which makes them three-argument bodies. They are
     * therefore stored through cached rather than through a plain as cast.
     */
    private val retryButtonContent: Function3<RowScope, Composer, Int, Unit> = cached(composableLambdaInstance(
        -2067196840, false,
        { rowScope: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C2111@115762L10:MainActivity.kt#k5xyfu")
            // For these bodies the mask 0x11 tests bit 0 and bit 4 together. For example, changed
            // = 16 gives 16 and 17 = 16, so the first argument is false and skipping is possible.
            // changed = 0 gives 0, which is not 16, so the body runs.
            if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        -2067196840, changed, -1,
                        "com.quaravel.knowpal.ComposableSingletons\$MainActivityKt.lambda\$-2067196840.<anonymous> (MainActivity.kt:2111)"
                    )
                }
                // The Text sits inside the row supplied by the caller's button, and nothing here
                // sets a color or style.
                composer.emit { Text(
                    text = "重试"
                ) }
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }))

    /**
     * This follows the same three-argument pattern as the retry content, with its own key shared
     * with its trace call.
     */
    private val laterButtonContent: Function3<RowScope, Composer, Int, Unit> = cached(composableLambdaInstance(
        -1595840490, false,
        { rowScope: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C2112@115863L10:MainActivity.kt#k5xyfu")
            if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        -1595840490, changed, -1,
                        "com.quaravel.knowpal.ComposableSingletons\$MainActivityKt.lambda\$-1595840490.<anonymous> (MainActivity.kt:2112)"
                    )
                }
                composer.emit { Text(
                    text = "稍后"
                ) }
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }))

    /**
     * The second title lambda is identical in shape to the first. Only its key, its source
     * information and its text differ.
     */
    private val jointInvitationTitle: Function2<Composer, Int, Unit> = composableLambdaInstance(
        352561439, false,
        { composer: Composer, changed: Int ->
            sourceInformation(composer, "C2118@116139L14:MainActivity.kt#k5xyfu")
            // This is the same low-two-bit test as the other titles. changed = 2 allows a skip,
            // and any other value of the two bits runs the Text.
            if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        352561439, changed, -1,
                        "com.quaravel.knowpal.ComposableSingletons\$MainActivityKt.lambda\$352561439.<anonymous> (MainActivity.kt:2118)"
                    )
                }
                composer.emit { Text(
                    text = "双人评估邀请"
                ) }
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }) as Function2<Composer, Int, Unit>

    /**
     * This button content uses the RowScope shape, so it goes through cached like the other
     * buttons.
     */
    private val decideLaterButtonContent: Function3<RowScope, Composer, Int, Unit> = cached(composableLambdaInstance(
        -1941934219, false,
        { rowScope: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C2136@117456L12:MainActivity.kt#k5xyfu")
            if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        -1941934219, changed, -1,
                        "com.quaravel.knowpal.ComposableSingletons\$MainActivityKt.lambda\$-1941934219.<anonymous> (MainActivity.kt:2136)"
                    )
                }
                composer.emit { Text(
                    text = "稍后决定"
                ) }
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }))

    /**
     * This one follows the same pattern. Its key 549538353 also reappears as the trace id inside
     * the body.
     */
    private val gotItButtonContent: Function3<RowScope, Composer, Int, Unit> = cached(composableLambdaInstance(
        549538353, false,
        { rowScope: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C2142@117820L11:MainActivity.kt#k5xyfu")
            // changed = 16 lets it skip. changed = 17 still runs, because bit 0 is the force flag
            // passed as the second argument.
            if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        549538353, changed, -1,
                        "com.quaravel.knowpal.ComposableSingletons\$MainActivityKt.lambda\$549538353.<anonymous> (MainActivity.kt:2142)"
                    )
                }
                composer.emit { Text(
                    text = "知道了"
                ) }
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }))

    /**
     * This title lambda is stored by a direct cast to Function2, like every other two-argument
     * field.
     */
    private val researchConsentTitle: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1166486312, false,
        { composer: Composer, changed: Int ->
            sourceInformation(composer, "C2195@120812L16:MainActivity.kt#k5xyfu")
            if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        -1166486312, changed, -1,
                        "com.quaravel.knowpal.ComposableSingletons\$MainActivityKt.lambda\$-1166486312.<anonymous> (MainActivity.kt:2195)"
                    )
                }
                // The title text is a plain literal, so each call produces the same output and
                // skipping loses nothing.
                composer.emit { Text(
                    text = "自愿授权案例研究"
                ) }
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }) as Function2<Composer, Int, Unit>

    /**
     * This button content is reached from outside only through getDeclineConsentButtonContent.
     */
    private val declineConsentButtonContent: Function3<RowScope, Composer, Int, Unit> = cached(composableLambdaInstance(
        85178941, false,
        { rowScope: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C2204@121747L11:MainActivity.kt#k5xyfu")
            if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        85178941, changed, -1,
                        "com.quaravel.knowpal.ComposableSingletons\$MainActivityKt.lambda\$85178941.<anonymous> (MainActivity.kt:2204)"
                    )
                }
                composer.emit { Text(
                    text = "不授权"
                ) }
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }))

    /**
     * This title lambda for the confirmation dialog keeps the same two-argument layout and the
     * same skip test.
     */
    private val transferConfirmTitle: Function2<Composer, Int, Unit> = composableLambdaInstance(
        261917147, false,
        { composer: Composer, changed: Int ->
            sourceInformation(composer, "C2260@124237L18:MainActivity.kt#k5xyfu")
            if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        261917147, changed, -1,
                        "com.quaravel.knowpal.ComposableSingletons\$MainActivityKt.lambda\$261917147.<anonymous> (MainActivity.kt:2260)"
                    )
                }
                composer.emit { Text(
                    text = "确定转接人工调解吗？"
                ) }
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }) as Function2<Composer, Int, Unit>

    /**
     * This is the only field here whose Text is given a color. Every other Text uses the default
     * color.
     */
    private val confirmTransferButtonContent: Function3<RowScope, Composer, Int, Unit> = cached(composableLambdaInstance(
        -914676222, false,
        { rowScope: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C2274@124894L29:MainActivity.kt#k5xyfu")
            if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        -914676222, changed, -1,
                        "com.quaravel.knowpal.ComposableSingletons\$MainActivityKt.lambda\$-914676222.<anonymous> (MainActivity.kt:2274)"
                    )
                }
                // primary is read each time the body runs, not when the lambda is created. A
                // skipped call keeps whatever color was drawn last.
                composer.emit { Text(
                    text = "确认转接",
                    color = primary
                ) }
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }))

    /**
     * The last button content follows the same three-argument pattern as the others.
     */
    private val skipTransferButtonContent: Function3<RowScope, Composer, Int, Unit> = cached(composableLambdaInstance(
        1513582400, false,
        { rowScope: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C2277@125071L12:MainActivity.kt#k5xyfu")
            // This is the same 0x11 test as the other buttons. Only the force bit and bit 4 decide
            // whether the body runs.
            if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        1513582400, changed, -1,
                        "com.quaravel.knowpal.ComposableSingletons\$MainActivityKt.lambda\$1513582400.<anonymous> (MainActivity.kt:2277)"
                    )
                }
                composer.emit { Text(
                    text = "暂不转接"
                ) }
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                // Skipping here leaves the button's earlier Text in place.
                composer.skipToGroupEnd()
            }
            // The body returns Unit so that it fits the Function3 shape that cached hands back to
            // the getter.
            Unit
        }))

    /**
     * A Kotlin cast to a function type checks the arity, and ComposableLambda counts as a Function2
     * there, so the RowScope lambdas pass through this unchecked generic cast instead.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> cached(lambda: Any): T = lambda as T

    /**
     * These plain lambdas receive the composer explicitly, so they run a composable body, such as a
     * Text, by invoking it with that composer.
     */
    @Suppress("UNCHECKED_CAST")
    private fun Composer.emit(body: @Composable () -> Unit) = (body as (Composer, Int) -> Unit)(this, 0)

    /**
     * Each accessor returns the same cached instance on every call. Callers therefore see an equal
     * lambda across recompositions and can skip. A fresh lambda per call would break that. Each is
     * typed as the composable slot it fills; at run time that is the same Function2 or Function3.
     */
    fun getInvitationUnavailableTitle(): @Composable () -> Unit = invitationUnavailableTitle as @Composable () -> Unit

    /**
     * RowScope getters pass the stored field through cached a second time, turning Function3 into
     * the receiver-style composable type without an arity check.
     */
    fun getRetryButtonContent(): @Composable RowScope.() -> Unit =
        cached(retryButtonContent)

    fun getLaterButtonContent(): @Composable RowScope.() -> Unit =
        cached(laterButtonContent)

    /**
     * Title getters need only a direct cast, because a zero-parameter composable already runs as
     * (Composer, Int) -> Unit.
     */
    fun getJointInvitationTitle(): @Composable () -> Unit = jointInvitationTitle as @Composable () -> Unit

    fun getDecideLaterButtonContent(): @Composable RowScope.() -> Unit =
        cached(decideLaterButtonContent)

    fun getGotItButtonContent(): @Composable RowScope.() -> Unit =
        cached(gotItButtonContent)

    /**
     * This returns the field created at object initialisation, never a new lambda.
     */
    fun getResearchConsentTitle(): @Composable () -> Unit =
        researchConsentTitle as @Composable () -> Unit

    fun getDeclineConsentButtonContent(): @Composable RowScope.() -> Unit =
        cached(declineConsentButtonContent)

    fun getTransferConfirmTitle(): @Composable () -> Unit = transferConfirmTitle as @Composable () -> Unit

    fun getConfirmTransferButtonContent(): @Composable RowScope.() -> Unit =
        cached(confirmTransferButtonContent)

    /**
     * Like every getter here, it returns a shared instance. A caller must not expect distinct
     * objects from repeated calls.
     */
    fun getSkipTransferButtonContent(): @Composable RowScope.() -> Unit =
        cached(skipTransferButtonContent)
}
