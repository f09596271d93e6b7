package com.welderio.android.foundation.data

data class ActivityDetailSummary(
    /** One-line headline (the command or path), or null when there's nothing to lead with. */
    val primary: String?,
    /** Small dim chips: target / exit_code / gate verdict / kind / err / why. */
    val meta: List<String>,
    /** The trimmed raw detail when it parsed as a JSON object; null for blank, plain-text
     *  or unparseable details. */
    val raw: String?,
) {
    /**
     * This can be false while raw is non-null, when the JSON has none of the known fields.
     */
    val hasSomething: Boolean get() = primary != null || meta.isNotEmpty()
}
