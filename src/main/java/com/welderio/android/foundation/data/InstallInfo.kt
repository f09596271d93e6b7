package com.welderio.android.foundation.data

/** Install command and URL. */
object InstallInfo {
    const val URL = "https://downloads.example/install"
    /**
     * -f makes curl exit on an HTTP error rather than pipe the error page into sh.
     */
    const val COMMAND = "curl -fsSL $URL | sh"
}
