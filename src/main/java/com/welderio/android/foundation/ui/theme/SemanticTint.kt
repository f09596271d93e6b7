/*
 * Maps each Semantic event value and each TaskState to the colour and glyph used to draw it,
 * taking colours from DS. The when expressions have no else branch, so a new Semantic or TaskState
 * value will not compile until it is mapped here.
 */
package com.welderio.android.foundation.ui.theme

import androidx.compose.ui.graphics.Color
import com.welderio.android.foundation.data.Semantic
import com.welderio.android.foundation.data.TaskState
import com.welderio.android.foundation.data.tr

/**
 * Amber covers mutations, failures, rejections and partial results, mint covers passes, decisions
 * and completion, and Created and Other fall back to ink at 45% alpha.
 */
fun Semantic.tint(): Color = when (this) {
    Semantic.Created, Semantic.Other -> DS.inkA(0.45f)
    Semantic.Running, Semantic.Intent -> DS.cyan
    Semantic.Input, Semantic.Testing -> DS.blue
    Semantic.Mutation, Semantic.TestFailed, Semantic.DecisionRejected, Semantic.CompletionPartial, Semantic.CompletionFailed -> DS.amber
    Semantic.TestPassed, Semantic.Decision, Semantic.DecisionApproved, Semantic.Completion -> DS.mint
    Semantic.Tool -> DS.inkA(0.6f)
}

/**
 * DecisionApproved and TestPassed share the ✓ glyph and the mint tint. DecisionRejected and
 * TestFailed share the ✕ glyph and the amber tint, so only the surrounding context tells them
 * apart.
 */
val Semantic.icon: String
    get() = when (this) {
        Semantic.Created -> "➤"
        Semantic.Running -> "▶"
        Semantic.Intent -> "✦"
        Semantic.Input -> "⌕"
        Semantic.Mutation -> "✎"
        Semantic.Testing -> "⚗"
        Semantic.TestPassed -> "✓"
        Semantic.TestFailed -> "✕"
        Semantic.Tool -> "❯"
        Semantic.Decision -> "◉"
        Semantic.DecisionApproved -> "✓"
        Semantic.DecisionRejected -> "✕"
        Semantic.CompletionPartial -> "◐"
        Semantic.CompletionFailed -> "△"
        Semantic.Completion -> "⚑"
        Semantic.Other -> "·"
    }

/**
 * Only Decision has a note, a localized string looked up through tr. Every other value yields
 * null, so callers must handle null.
 */
val Semantic.note: String?
    get() = if (this == Semantic.Decision) tr("tint.already_written") else null

/**
 * Unknown shares Queued's muted tint; WaitingDependency reuses Running's cyan and WaitingApproval
 * reuses Completed's mint.
 */
fun TaskState.tint(): Color = when (this) {
    TaskState.Queued -> DS.inkA(0.45f)
    TaskState.Running -> DS.cyan
    TaskState.Paused -> DS.amber
    TaskState.WaitingDependency -> DS.cyan
    TaskState.DependencyFailed -> DS.amber
    TaskState.WaitingApproval -> DS.mint
    TaskState.Completed -> DS.mint
    TaskState.PartiallyCompleted -> DS.amber
    TaskState.Failed -> DS.amber
    TaskState.Unknown -> DS.inkA(0.45f)
}

val TaskState.dot: String
    get() = when (this) {
        TaskState.Queued -> "○"
        TaskState.Running -> "▶"
        TaskState.Paused -> "⏸"
        TaskState.WaitingDependency -> "⌛"
        TaskState.DependencyFailed -> "⊘"
        TaskState.WaitingApproval -> "◉"
        TaskState.Completed -> "✓"
        TaskState.PartiallyCompleted -> "◐"
        TaskState.Failed -> "△"
        TaskState.Unknown -> "?"
    }
