package com.welderio.android.foundation.state

/** Phases of joining a workspace. */
enum class Phase { Join, Joining, Ready }
