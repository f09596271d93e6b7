package com.welderio.android.foundation.data

/**
 * The app-neutral meaning of a trace row. Trace kinds are classified into one
 * of these semantic buckets; unknown kinds fall back to [Other].
 */
enum class Semantic {
    Created,
    Running,
    Intent,
    Input,
    Mutation,
    Tool,
    Testing,
    TestPassed,
    TestFailed,
    Decision,
    DecisionApproved,
    DecisionRejected,
    Completion,
    CompletionPartial,
    CompletionFailed,
    Other;

    /** The localized label for this meaning. */
    val label: String
        get() = when (this) {
            // This when is exhaustive, so a new constant won't compile until it has a label.
            Created -> tr("sem.created")
            Running -> tr("sem.running")
            // Intent uses the common.ai_employee key instead of a sem.* key.
            Intent -> tr("common.ai_employee")
            Input -> tr("sem.input")
            Mutation -> tr("sem.mutation")
            Tool -> tr("sem.tool")
            Testing -> tr("sem.testing")
            TestPassed -> tr("sem.test_passed")
            TestFailed -> tr("sem.test_failed")
            Decision -> tr("sem.decision")
            DecisionApproved -> tr("sem.decision_approved")
            DecisionRejected -> tr("sem.decision_rejected")
            Completion -> tr("replay.finished")
            CompletionPartial -> tr("replay.partially_done")
            CompletionFailed -> tr("replay.ended_in_failure")
            Other -> tr("sem.other")
        }

    /** Whether this meaning belongs to the shell stream. */
    val isShellStream: Boolean
        get() = this == Tool || this == Testing || this == TestPassed || this == TestFailed

    /** Completion-terminal meanings. */
    val isTerminalState: Boolean
        get() = this == Completion || this == CompletionPartial || this == CompletionFailed

    /**
     * Matching is exact and case-sensitive. of never yields Created, Running, a Decision meaning
     * or a Completion meaning, so isTerminalState is never true for a classified kind.
     */
    companion object {
        /**
         * Classify a trace kind into a [Semantic]. Unknown or null kinds become [Other].
         */
        fun of(kind: String?): Semantic = when (kind) {
            "think" -> Intent
            "read" -> Input
            "edit" -> Mutation
            "shell" -> Tool
            "test" -> Testing
            "test_pass" -> TestPassed
            "test_fail" -> TestFailed
            else -> Other
        }
    }
}
