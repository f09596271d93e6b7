/*
 * Filter choices, each with an id; its label is the translation looked up under key "filter.<id>".
 */
package com.welderio.android.foundation.state

import com.welderio.android.foundation.data.tr

enum class Filter(val id: String) {
    All("all"), Todo("todo"), Running("running"), Done("done"), Failed("failed");
    val label: String get() = tr("filter.$id")
}
