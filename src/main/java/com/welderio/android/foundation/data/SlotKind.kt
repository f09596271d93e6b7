package com.welderio.android.foundation.data

/** How one next action is shown: a button, a note, a progress badge, or elsewhere. */
enum class SlotKind { Button, Note, Progress, Elsewhere }
