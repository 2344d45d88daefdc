package com.quaravel.knowpal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// region Draft actions
private fun clearRecipient(
    recipient: MutableState<RelayRecipient?>,
    recipientName: MutableState<String>,
    recipientChoice: MutableState<RelayRecipient?>,
    draftText: MutableState<String>,
    selectedVariantId: MutableState<String>,
    modelVariantId: MutableState<String>,
    modelVariantTitle: MutableState<String>,
    modelVariantText: MutableState<String>,
    softenedVariantId: MutableState<String>,
    softenedVariantText: MutableState<String>,
    firmVariantId: MutableState<String>,
    firmVariantText: MutableState<String>,
    generation: MutableState<Int>,
    generatedOriginal: MutableState<String>,
    generatedSupplement: MutableState<String>,
    generatedRecipient: MutableState<String>,
    generatedContext: MutableState<String>,
    errorMessage: MutableState<String?>
) {
    // Clears the recipient, the typed name and the picked choice together, so no stale name or
    // choice outlives a cleared recipient.
    writeRecipient(recipient, null)
    writeRecipientName(recipientName, "")
    writeRecipientChoice(recipientChoice, null)
    // Clearing the recipient discards any generated draft, since the draft was built for that
    // recipient.
    invalidateDraft(
        draftText = draftText,
        selectedVariantId = selectedVariantId,
        modelVariantId = modelVariantId,
        modelVariantTitle = modelVariantTitle,
        modelVariantText = modelVariantText,
        softenedVariantId = softenedVariantId,
        softenedVariantText = softenedVariantText,
        firmVariantId = firmVariantId,
        firmVariantText = firmVariantText,
        generation = generation,
        generatedOriginal = generatedOriginal,
        generatedSupplement = generatedSupplement,
        generatedRecipient = generatedRecipient,
        generatedContext = generatedContext,
        errorMessage = errorMessage
    )
}

private fun onRecipientNameChanged(
    recipientName: MutableState<String>,
    recipientChoice: MutableState<RelayRecipient?>,
    draftText: MutableState<String>,
    selectedVariantId: MutableState<String>,
    modelVariantId: MutableState<String>,
    modelVariantTitle: MutableState<String>,
    modelVariantText: MutableState<String>,
    softenedVariantId: MutableState<String>,
    softenedVariantText: MutableState<String>,
    firmVariantId: MutableState<String>,
    firmVariantText: MutableState<String>,
    generation: MutableState<Int>,
    generatedOriginal: MutableState<String>,
    generatedSupplement: MutableState<String>,
    generatedRecipient: MutableState<String>,
    generatedContext: MutableState<String>,
    errorMessage: MutableState<String?>,
    value: String
) {
    // Input longer than the limit is ignored as a whole
    if (value.length <= 254) {
        // A typed name replaces any earlier pick, so recipientChoice is cleared. The recipient
        // itself is left as it is; only clearRecipient nulls it.
        writeRecipientName(recipientName, value)
        writeRecipientChoice(recipientChoice, null)
        // Unlike the text-field handlers, this call does not pass clearGeneratedSnapshot.
        invalidateDraft(
            draftText = draftText,
            selectedVariantId = selectedVariantId,
            modelVariantId = modelVariantId,
            modelVariantTitle = modelVariantTitle,
            modelVariantText = modelVariantText,
            softenedVariantId = softenedVariantId,
            softenedVariantText = softenedVariantText,
            firmVariantId = firmVariantId,
            firmVariantText = firmVariantText,
            generation = generation,
            generatedOriginal = generatedOriginal,
            generatedSupplement = generatedSupplement,
            generatedRecipient = generatedRecipient,
            generatedContext = generatedContext,
            errorMessage = errorMessage
        )
    }
}

private fun onOriginalChanged(
    originalText: MutableState<String>,
    draftText: MutableState<String>,
    selectedVariantId: MutableState<String>,
    modelVariantId: MutableState<String>,
    modelVariantTitle: MutableState<String>,
    modelVariantText: MutableState<String>,
    softenedVariantId: MutableState<String>,
    softenedVariantText: MutableState<String>,
    firmVariantId: MutableState<String>,
    firmVariantText: MutableState<String>,
    generation: MutableState<Int>,
    generatedOriginal: MutableState<String>,
    generatedSupplement: MutableState<String>,
    generatedRecipient: MutableState<String>,
    generatedContext: MutableState<String>,
    errorMessage: MutableState<String?>,
    value: String
) {
    // Over-limit input is dropped as a whole, not truncated, so the field keeps its previous text.
    // The 2000 here must match the counter in OriginalCounterLabel.
    if (value.length <= 2000) {
        writeOriginal(originalText, value)
        // Text edits pass clearGeneratedSnapshot = true. Recipient and advanced-mode changes leave
        // it at the default, so those paths invalidate the draft without this flag.
        invalidateDraft(
            draftText = draftText,
            selectedVariantId = selectedVariantId,
            modelVariantId = modelVariantId,
            modelVariantTitle = modelVariantTitle,
            modelVariantText = modelVariantText,
            softenedVariantId = softenedVariantId,
            softenedVariantText = softenedVariantText,
            firmVariantId = firmVariantId,
            firmVariantText = firmVariantText,
            generation = generation,
            generatedOriginal = generatedOriginal,
            generatedSupplement = generatedSupplement,
            generatedRecipient = generatedRecipient,
            generatedContext = generatedContext,
            errorMessage = errorMessage,
            clearGeneratedSnapshot = true
        )
    }
}

@Composable
private fun OriginalCounterLabel(originalText: MutableState<String>) {
    // Counts UTF-16 code units via String.length, the same measure the 2000 limit uses. For
    // example, 15 characters of Chinese text show as "15/2000".
    val originalLength = readOriginal(originalText).length
    Text("先按自己的意思写下原文 · $originalLength/2000")
}

/**
 * Flips only the view flag. Unlike toggleAdvanced, it never invalidates the draft, because
 * expanding or collapsing the supplement changes no input.
 */
private fun toggleSupplement(supplementExpanded: MutableState<Boolean>) =
    writeSupplementExpanded(supplementExpanded, !readSupplementExpanded(supplementExpanded))

@Composable
private fun RowScope.SupplementToggleLabel(supplementExpanded: MutableState<Boolean>) {
    // The label follows the current flag: "收起…" while expanded, the plain label while collapsed.
    Text(
        if (readSupplementExpanded(supplementExpanded)) {
            "收起补充细节（可选）"
        } else {
            "补充细节（可选）"
        }
    )
}

private fun onContextChanged(
    contextText: MutableState<String>,
    draftText: MutableState<String>,
    selectedVariantId: MutableState<String>,
    modelVariantId: MutableState<String>,
    modelVariantTitle: MutableState<String>,
    modelVariantText: MutableState<String>,
    softenedVariantId: MutableState<String>,
    softenedVariantText: MutableState<String>,
    firmVariantId: MutableState<String>,
    firmVariantText: MutableState<String>,
    generation: MutableState<Int>,
    generatedOriginal: MutableState<String>,
    generatedSupplement: MutableState<String>,
    generatedRecipient: MutableState<String>,
    generatedContext: MutableState<String>,
    errorMessage: MutableState<String?>,
    value: String
) {
    // Context, note, style and goal share the 1000 limit, while the original allows 2000 and the
    // recipient name 254.
    if (value.length <= 1000) {
        writeContext(contextText, value)
        invalidateDraft(
            draftText = draftText,
            selectedVariantId = selectedVariantId,
            modelVariantId = modelVariantId,
            modelVariantTitle = modelVariantTitle,
            modelVariantText = modelVariantText,
            softenedVariantId = softenedVariantId,
            softenedVariantText = softenedVariantText,
            firmVariantId = firmVariantId,
            firmVariantText = firmVariantText,
            generation = generation,
            generatedOriginal = generatedOriginal,
            generatedSupplement = generatedSupplement,
            generatedRecipient = generatedRecipient,
            generatedContext = generatedContext,
            errorMessage = errorMessage,
            clearGeneratedSnapshot = true
        )
    }
}

private fun onNoteChanged(
    noteText: MutableState<String>,
    draftText: MutableState<String>,
    selectedVariantId: MutableState<String>,
    modelVariantId: MutableState<String>,
    modelVariantTitle: MutableState<String>,
    modelVariantText: MutableState<String>,
    softenedVariantId: MutableState<String>,
    softenedVariantText: MutableState<String>,
    firmVariantId: MutableState<String>,
    firmVariantText: MutableState<String>,
    generation: MutableState<Int>,
    generatedOriginal: MutableState<String>,
    generatedSupplement: MutableState<String>,
    generatedRecipient: MutableState<String>,
    generatedContext: MutableState<String>,
    errorMessage: MutableState<String?>,
    value: String
) {
    // Same rule as context: longer input is ignored whole and the draft is invalidated only on an
    // accepted change.
    if (value.length <= 1000) {
        writeNote(noteText, value)
        invalidateDraft(
            draftText = draftText,
            selectedVariantId = selectedVariantId,
            modelVariantId = modelVariantId,
            modelVariantTitle = modelVariantTitle,
            modelVariantText = modelVariantText,
            softenedVariantId = softenedVariantId,
            softenedVariantText = softenedVariantText,
            firmVariantId = firmVariantId,
            firmVariantText = firmVariantText,
            generation = generation,
            generatedOriginal = generatedOriginal,
            generatedSupplement = generatedSupplement,
            generatedRecipient = generatedRecipient,
            generatedContext = generatedContext,
            errorMessage = errorMessage,
            clearGeneratedSnapshot = true
        )
    }
}

private fun onStyleChanged(
    styleText: MutableState<String>,
    draftText: MutableState<String>,
    selectedVariantId: MutableState<String>,
    modelVariantId: MutableState<String>,
    modelVariantTitle: MutableState<String>,
    modelVariantText: MutableState<String>,
    softenedVariantId: MutableState<String>,
    softenedVariantText: MutableState<String>,
    firmVariantId: MutableState<String>,
    firmVariantText: MutableState<String>,
    generation: MutableState<Int>,
    generatedOriginal: MutableState<String>,
    generatedSupplement: MutableState<String>,
    generatedRecipient: MutableState<String>,
    generatedContext: MutableState<String>,
    errorMessage: MutableState<String?>,
    value: String
) {
    // Same rule as context: longer input is ignored whole and the draft is invalidated only on an
    // accepted change.
    if (value.length <= 1000) {
        writeStyle(styleText, value)
        invalidateDraft(
            draftText = draftText,
            selectedVariantId = selectedVariantId,
            modelVariantId = modelVariantId,
            modelVariantTitle = modelVariantTitle,
            modelVariantText = modelVariantText,
            softenedVariantId = softenedVariantId,
            softenedVariantText = softenedVariantText,
            firmVariantId = firmVariantId,
            firmVariantText = firmVariantText,
            generation = generation,
            generatedOriginal = generatedOriginal,
            generatedSupplement = generatedSupplement,
            generatedRecipient = generatedRecipient,
            generatedContext = generatedContext,
            errorMessage = errorMessage,
            clearGeneratedSnapshot = true
        )
    }
}

private fun onGoalChanged(
    goalText: MutableState<String>,
    draftText: MutableState<String>,
    selectedVariantId: MutableState<String>,
    modelVariantId: MutableState<String>,
    modelVariantTitle: MutableState<String>,
    modelVariantText: MutableState<String>,
    softenedVariantId: MutableState<String>,
    softenedVariantText: MutableState<String>,
    firmVariantId: MutableState<String>,
    firmVariantText: MutableState<String>,
    generation: MutableState<Int>,
    generatedOriginal: MutableState<String>,
    generatedSupplement: MutableState<String>,
    generatedRecipient: MutableState<String>,
    generatedContext: MutableState<String>,
    errorMessage: MutableState<String?>,
    value: String
) {
    // Same rule as context: longer input is ignored whole and the draft is invalidated only on an
    // accepted change.
    if (value.length <= 1000) {
        writeGoal(goalText, value)
        invalidateDraft(
            draftText = draftText,
            selectedVariantId = selectedVariantId,
            modelVariantId = modelVariantId,
            modelVariantTitle = modelVariantTitle,
            modelVariantText = modelVariantText,
            softenedVariantId = softenedVariantId,
            softenedVariantText = softenedVariantText,
            firmVariantId = firmVariantId,
            firmVariantText = firmVariantText,
            generation = generation,
            generatedOriginal = generatedOriginal,
            generatedSupplement = generatedSupplement,
            generatedRecipient = generatedRecipient,
            generatedContext = generatedContext,
            errorMessage = errorMessage,
            clearGeneratedSnapshot = true
        )
    }
}

private fun toggleAdvanced(
    advancedExpanded: MutableState<Boolean>,
    draftText: MutableState<String>,
    selectedVariantId: MutableState<String>,
    modelVariantId: MutableState<String>,
    modelVariantTitle: MutableState<String>,
    modelVariantText: MutableState<String>,
    softenedVariantId: MutableState<String>,
    softenedVariantText: MutableState<String>,
    firmVariantId: MutableState<String>,
    firmVariantText: MutableState<String>,
    generation: MutableState<Int>,
    generatedOriginal: MutableState<String>,
    generatedSupplement: MutableState<String>,
    generatedRecipient: MutableState<String>,
    generatedContext: MutableState<String>,
    errorMessage: MutableState<String?>
) {
    // Switching advanced mode on or off always invalidates the draft, even when no field text
    // changed.
    writeAdvancedExpanded(advancedExpanded, !readAdvancedExpanded(advancedExpanded))
    invalidateDraft(
        draftText = draftText,
        selectedVariantId = selectedVariantId,
        modelVariantId = modelVariantId,
        modelVariantTitle = modelVariantTitle,
        modelVariantText = modelVariantText,
        softenedVariantId = softenedVariantId,
        softenedVariantText = softenedVariantText,
        firmVariantId = firmVariantId,
        firmVariantText = firmVariantText,
        generation = generation,
        generatedOriginal = generatedOriginal,
        generatedSupplement = generatedSupplement,
        generatedRecipient = generatedRecipient,
        generatedContext = generatedContext,
        errorMessage = errorMessage
    )
}

private fun setAdvanced(
    advancedExpanded: MutableState<Boolean>,
    draftText: MutableState<String>,
    selectedVariantId: MutableState<String>,
    modelVariantId: MutableState<String>,
    modelVariantTitle: MutableState<String>,
    modelVariantText: MutableState<String>,
    softenedVariantId: MutableState<String>,
    softenedVariantText: MutableState<String>,
    firmVariantId: MutableState<String>,
    firmVariantText: MutableState<String>,
    generation: MutableState<Int>,
    generatedOriginal: MutableState<String>,
    generatedSupplement: MutableState<String>,
    generatedRecipient: MutableState<String>,
    generatedContext: MutableState<String>,
    errorMessage: MutableState<String?>,
    expanded: Boolean
) {
    // Writes the given value rather than flipping it, so calling twice with the same value still
    // invalidates the draft twice.
    writeAdvancedExpanded(advancedExpanded, expanded)
    // These arguments are positional, and most share the type MutableState<String>. Their order
    // must match invalidateDraft's parameter list, because a swap of two same-typed arguments
    // still compiles.
    invalidateDraft(draftText, selectedVariantId, modelVariantId, modelVariantTitle, modelVariantText, softenedVariantId, softenedVariantText, firmVariantId, firmVariantText, generation, generatedOriginal, generatedSupplement, generatedRecipient, generatedContext, errorMessage)
}
// endregion Draft actions

// region Draft event handlers
private fun onVariantSelected(
    variant: RelayDraftVariant,
    draftText: MutableState<String>,
    selectedVariantId: MutableState<String>,
    modelVariantId: MutableState<String>,
    modelVariantTitle: MutableState<String>,
    modelVariantText: MutableState<String>,
    softenedVariantId: MutableState<String>,
    softenedVariantText: MutableState<String>,
    firmVariantId: MutableState<String>,
    firmVariantText: MutableState<String>,
    generatedOriginal: MutableState<String>,
    generatedSupplement: MutableState<String>
) {
    // Picking a variant only records its id and hands its text to changeDraft. It never calls
    // invalidateDraft, so the generated variants and generation stay as they are.
    writeVariantId(selectedVariantId, variant.id)
    changeDraft(
        draftText,
        modelVariantId,
        modelVariantTitle,
        modelVariantText,
        softenedVariantId,
        softenedVariantText,
        firmVariantId,
        firmVariantText,
        generatedOriginal,
        generatedSupplement,
        variant.text
    )
}
// endregion Draft event handlers

// region Draft UI components
@Composable
private fun ColumnScope.VariantOption(
    variant: RelayDraftVariant,
    selectedVariantId: MutableState<String>,
    draftText: MutableState<String>,
    modelVariantId: MutableState<String>,
    modelVariantTitle: MutableState<String>,
    modelVariantText: MutableState<String>,
    softenedVariantId: MutableState<String>,
    softenedVariantText: MutableState<String>,
    firmVariantId: MutableState<String>,
    firmVariantText: MutableState<String>,
    generatedOriginal: MutableState<String>,
    generatedSupplement: MutableState<String>,
    busy: Boolean
) {
    // The click lambda is rebuilt only when variant changes. It captures the state holders from
    // the composition that built it, so they are expected to be the same objects on later
    // recompositions.
    val onSelect = remember(variant) {
        {
            onVariantSelected(variant, draftText, selectedVariantId, modelVariantId, modelVariantTitle, modelVariantText, softenedVariantId, softenedVariantText, firmVariantId, firmVariantText, generatedOriginal, generatedSupplement)
        }
    }
    // Every variant is always shown in full, not just the selected one.
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The option shows as selected only when its id equals selectedVariantId. While busy,
            // the button is disabled but the variant text below still shows.
            RadioButton(selectedVariantId.value == variant.id, onClick = onSelect, enabled = !busy)
            Text(variant.title, fontWeight = FontWeight.SemiBold)
        }
        Text(variant.text)
    }
}
// endregion Draft UI components
