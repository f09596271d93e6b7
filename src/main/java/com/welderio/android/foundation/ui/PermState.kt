/*
 * Four permission states, each mapped to display text by looking up a per-state key through tr.
 * Both getters run the lookup on every read, so nothing is cached in the enum.
 */
package com.welderio.android.foundation.ui

import com.welderio.android.foundation.data.tr

enum class PermState {
    NotConnected,

    NeedsComputer,

    AwaitingPhone,

    Granted;

    val label: String
        get() = when (this) {
            NotConnected -> tr("perm.state.not_connected")
            NeedsComputer -> tr("perm.state.needs_computer")
            AwaitingPhone -> tr("perm.state.awaiting_phone")
            Granted -> tr("perm.state.granted")
        }

    /** Empty once the permission is granted. */
    val hint: String
        get() = when (this) {
            NotConnected -> tr("perm.hint.not_connected")
            NeedsComputer -> tr("perm.hint.needs_computer")
            AwaitingPhone -> tr("perm.hint.awaiting_phone")
            Granted -> ""
        }
}
