package com.welderio.android.foundation.state

import com.welderio.android.foundation.data.FileChange

/** State for the in-app artifact viewer: a loading / failed (with retry and diagnostics) state over the
 *  content area. */
data class ArtifactViewerState(
    /** The artifact being viewed, if any. */
    val file: FileChange? = null,
    val taskTitle: String? = null,
    val employeeName: String? = null,
    val workspaceName: String? = null,
    val loading: Boolean = false,
    /** Decoded text for text types; null for non-text. */
    val text: String? = null,
    /** Path of the saved local copy. */
    val localPath: String? = null,
    val failure: String? = null,
    /** Whether the failure may be retried. */
    val retryable: Boolean = false,
    /** The failed load's diagnostics. */
    val diagnostics: String = "",
    val showDiagnostics: Boolean = false,
    /** Bumped on every reload, so a retry of the same `file` still yields a new state. */
    val reloadTick: Int = 0,
    /** A notice shown on the viewer itself. */
    val notice: String? = null,
)
