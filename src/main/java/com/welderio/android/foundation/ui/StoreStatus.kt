/*
 * Picks a store card's badge from how many employees were created from one template. The count
 * chooses the variant: zero gives BuiltIn, and three matches give Installed(3). The tag then turns
 * that variant into localized text through tr.
 */
package com.welderio.android.foundation.ui

import com.welderio.android.foundation.data.AIEmployee
import com.welderio.android.foundation.data.tr

sealed class StoreStatus {
    data object BuiltIn : StoreStatus()
    data class Installed(val n: Int) : StoreStatus()

    val tag: String get() = when (this) {
        is BuiltIn -> tr("store.status.built_in")
        is Installed -> tr("store.status.installed", n)
    }

    companion object {
        fun of(templateId: String, employees: List<AIEmployee>): StoreStatus {
            val n = employees.count { it.templateId == templateId }
            return if (n > 0) Installed(n) else BuiltIn
        }
    }
}
