package com.welderio.android.foundation.ui

import android.graphics.Bitmap
import java.io.File

/**
 * Every image load passes the same fixed 2048 to decodeSampled.
 */
private suspend fun loadImageBitmap(f: File): Bitmap = decodeSampled(f, 2048)
