package com.welderio.android.foundation.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welderio.android.foundation.R
import com.welderio.android.foundation.ui.theme.DS
import com.welderio.android.foundation.ui.theme.Motion

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Launch screen: the aurora fades in over a dark base, the wordmark and tagline
 * cascade into place below the logo, then the whole view fades out and
 * [onFinished] is called.
 *
 * The backdrop is the interactive aurora ([AuroraBackground]).
 */
@Composable
fun LaunchView(
    onFinished: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The aurora unveils, the wordmark cascades, the view holds until 1.2s,
    // then fades out over 280ms before onFinished fires.
    val lift = remember { Animatable(0f) }       // 0 pre-lift -> 1 settled (backdrop unveils)
    // Starts at 0 so the wordmark is invisible and shifted down on the first frame, before its
    // 420ms delay ends.
    val wordmark = remember { Animatable(0f) }   // 0 -> 1 wordmark + tagline cascade
    // The root alpha is 1 minus this value, so at 1 the whole view is transparent.
    val dismissed = remember { Animatable(0f) }  // 0 live -> 1 backdrop fully gone

    // Pixels per dp, used to turn the 8dp slide into layer pixels. At density 3 the wordmark
    // starts 24px low.
    val density = LocalDensity.current.density

    // Keyed on Unit, so the sequence runs once each time the view enters composition, and leaving
    // composition cancels it. The two launches run alongside the delay and both end by 740ms
    // (300+420 and 420+320), before the fade starts at 1200ms.
    LaunchedEffect(Unit) {
        // Lift-off: 420ms after a 300ms delay, ease-out.
        launch { lift.animateTo(1f, tween(durationMillis = 420, delayMillis = 300, easing = Motion.enter)) }
        // Wordmark cascades in after a 420ms delay.
        launch { wordmark.animateTo(1f, tween(durationMillis = 320, delayMillis = 420, easing = Motion.enter)) }
        // Hold the settled logo + wordmark until 1.2s.
        delay(1200L)
        // Fade the whole subtree out, then hand off.
        dismissed.animateTo(1f, tween(durationMillis = 280, easing = Motion.exit))
        // Fires about 1480ms in (1200 + 280), only after the fade completes. It never fires if the
        // effect is cancelled first.
        onFinished()
    }

    // Fade the entire subtree out at the end via graphicsLayer alpha over the root.
    Box(modifier = modifier.graphicsLayer { alpha = 1f - dismissed.value }) {
        // Interactive aurora behind; lift fades it in so, pre-lift, the dark
        // base below owns the frame.
        AuroraBackground(Modifier.fillMaxSize().graphicsLayer { alpha = lift.value })

        // Base dark so the launch reads on its own against the unlit backdrop.
        Box(
            Modifier
                .fillMaxSize()
                .background(DS.bg)
                .graphicsLayer { alpha = 1f - lift.value },
        )

        // Content: the logo big + wordmark cascading below.
        Column(
            modifier = Modifier.align(Alignment.Center),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AnimatedLogo(size = 120.dp)
            Spacer(Modifier.height(22.dp))
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier.graphicsLayer {
                    // The animated values are read inside the layer block, so each frame updates
                    // only the layer and does not recompose the texts.
                    alpha = wordmark.value
                    // Slides up 8dp into place as it fades in.
                    translationY = (1f - wordmark.value) * 8f * density
                },
            ) {
                Text(
                    text = "KernelHub",
                    style = MaterialTheme.typography.headlineMedium.copy(
                        color = DS.ink2,
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = (-0.6).sp,
                    ),
                )
                Spacer(Modifier.height(7.dp))
                Text(
                    text = stringResource(R.string.launch_tagline),
                    style = MaterialTheme.typography.bodyMedium.copy(color = DS.inkA(0.45f)),
                )
            }
        }
    }
}
