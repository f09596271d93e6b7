package com.welderio.android.foundation.state

import com.welderio.android.foundation.data.ChangeSet

/**
 * Per-command outcome of the last /changes reply. A [settled] outcome is not fetched again.
 */
sealed class ChangesOutcome {
    abstract val settled: Boolean

    /** A reply: [hasChanges] as reported by the server; [change] = the change set, null when [hasChanges]
     *  is false. */
    data class Ok(val hasChanges: Boolean, val change: ChangeSet?, override val settled: Boolean = true) : ChangesOutcome()

    data class Failed(override val settled: Boolean = true) : ChangesOutcome()
}
