/*
 * A closed set of four runner states, where every case except Unknown carries a nullable
 * secondsAgo.
 */
package com.welderio.android.foundation.state

sealed class RunnerState {
    object Unknown : RunnerState()
    data class None(val secondsAgo: Int?) : RunnerState()
    data class Alive(val deviceId: String, val secondsAgo: Int?) : RunnerState()
    data class Reconnecting(val deviceId: String, val secondsAgo: Int?) : RunnerState()
}
