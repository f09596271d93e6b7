package com.welderio.android.foundation.data

/** A stream bucket: to do, running, or done. */
enum class StreamKind { Todo, Running, Done }
