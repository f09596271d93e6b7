/*
 * Defines the shared easing curves and float tween builders: enter decelerates into place, exit
 * accelerates away.
 */
package com.welderio.android.foundation.ui.theme

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.tween

object Motion {
    val enter = CubicBezierEasing(0.2f, 0.9f, 0.3f, 1.0f)
    val exit = CubicBezierEasing(0.4f, 0f, 1f, 1f)

    fun dnxEnter(ms: Int, delay: Int = 0): TweenSpec<Float> =
        tween(durationMillis = ms, delayMillis = delay, easing = enter)

    /**
     * Exit has no delay parameter and always starts at once.
     */
    fun dnxExit(ms: Int): TweenSpec<Float> =
        tween(durationMillis = ms, delayMillis = 0, easing = exit)
}
