package com.welderio.android.foundation.ui

import java.io.File

/**
 * Every PDF render passes the same fixed 30 to renderPdf.
 */
private suspend fun renderPdfPages(f: File): PdfPages = renderPdf(f, 30)
