package com.welderio.android.foundation.ui

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/** The rendered leading pages of a PDF, and how many pages the whole file has. */
data class PdfPages(val pages: List<Bitmap>, val pageCount: Int)

/** Renders the first [maxPages] pages off the main thread. */
suspend fun renderPdf(f: File, maxPages: Int): PdfPages = withContext(Dispatchers.IO) {
    ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
        PdfRenderer(fd).use { r ->
            val pages = (0 until minOf(r.pageCount, maxPages)).map { i ->
                r.openPage(i).use { page ->
                    // 1.5x the page's point size: readable on a phone without a bitmap per page
                    // large enough to exhaust the heap over a 30-page document.
                    val bmp = Bitmap.createBitmap(page.width * 3 / 2, page.height * 3 / 2, Bitmap.Config.ARGB_8888)
                    // Pages draw only their ink; without a white fill, text lands on transparency.
                    bmp.eraseColor(Color.WHITE)
                    page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    bmp
                }
            }
            PdfPages(pages, r.pageCount)
        }
    }
}

/**
 * Every PDF render passes the same fixed 30 to renderPdf.
 */
private suspend fun renderPdfPages(f: File): PdfPages = renderPdf(f, 30)
