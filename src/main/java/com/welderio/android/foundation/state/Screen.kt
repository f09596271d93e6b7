/*
 * Lists twelve screens as singleton objects in a sealed class, so a when over Screen can be
 * exhaustive without else.
 */
package com.welderio.android.foundation.state

sealed class Screen {
    object Feed : Screen()
    object Agent : Screen()
    object Agents : Screen()
    object Template : Screen()
    object Settings : Screen()
    object Store : Screen()
    object Pricing : Screen()
    object Access : Screen()
    object Replay : Screen()
    object Approval : Screen()
    object Employee : Screen()
    object Terminal : Screen()
}
