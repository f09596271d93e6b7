package com.welderio.android.foundation.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException

/**
 * Decodes [f] scaled down by powers of two until its longer side is at most [maxSide], so a
 * camera-sized image doesn't cost a full-resolution bitmap. Throws when the file isn't an image.
 */
suspend fun decodeSampled(f: File, maxSide: Int): Bitmap = withContext(Dispatchers.IO) {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(f.path, bounds)
    var sample = 1
    while (maxOf(bounds.outWidth, bounds.outHeight) / sample > maxSide) sample *= 2
    BitmapFactory.decodeFile(f.path, BitmapFactory.Options().apply { inSampleSize = sample })
        ?: throw IOException("not a decodable image: ${f.name}")
}

/**
 * Every image load passes the same fixed 2048 to decodeSampled.
 */
private suspend fun loadImageBitmap(f: File): Bitmap = decodeSampled(f, 2048)
