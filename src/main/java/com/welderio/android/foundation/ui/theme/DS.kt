/*
 * Holds the app's shared colour palette and text-style builders on one object, so screens and the
 * tint helpers read colours and type from a single place.
 */
package com.welderio.android.foundation.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object DS {
    val bg = Color(0xFF0A0E13)
    val ink = Color(0xFFF2F8FF)
    val ink2 = Color(0xFFE8F2FF)
    val ink3 = Color(0xFFE6F0FA)
    /**
     * Returns ink2 with its alpha replaced by the argument, e.g. inkA(0.45f) gives ink2 at 45%
     * opacity; the muted tints use this.
     */
    fun inkA(a: Float) = ink2.copy(alpha = a)
    val mint = Color(0xFF8EF7D8)
    val cyan = Color(0xFF38D6F0)
    val blue = Color(0xFF6AA8FB)
    val amber = Color(0xFFFFBE5A)
    val deepInk = Color(0xFF04211A)
    val onChip = Color(0xFF07121C)
    val red = Color(0xFFFF8FA0)
    val redSoft = Color(0xFFFF9FAE)

    val screen = Color(0xFF050A11)
    val terminal = Color(0xFF03070C)
    /**
     * Both are white at very low alpha, so they show as faint dividers over whatever lies behind
     * them.
     */
    val hair = Color.White.copy(alpha = .07f)
    val line = Color.White.copy(alpha = .06f)
    val avatarInk = Color(0xFFCFE2F5)
    val diffGreen = Color(0xFF3DDB8F)
    val destructive = Color(0xFFFF5A6E)

    /**
     * Builds a new TextStyle on each call; size is in sp, so it follows the user's font scale, and
     * weight defaults to Normal.
     */
    fun sans(size: Float, weight: FontWeight = FontWeight.Normal) =
        TextStyle(fontFamily = FontFamily.SansSerif, fontSize = size.sp, fontWeight = weight)

    fun mono(size: Float, weight: FontWeight = FontWeight.Normal) =
        TextStyle(fontFamily = FontFamily.Monospace, fontSize = size.sp, fontWeight = weight)
}
