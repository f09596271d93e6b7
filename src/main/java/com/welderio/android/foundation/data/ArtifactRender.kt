package com.welderio.android.foundation.data

/** How the artifact viewer shows a file; EXTERNAL goes out through open-with / share. */
enum class ArtifactRender { MARKDOWN, TEXT, HTML, IMAGE, PDF, EXTERNAL }
