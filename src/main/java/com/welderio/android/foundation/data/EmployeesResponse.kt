/*
 * Decodes an employees payload; every field has a default, so missing keys yield an empty list or
 * nulls.
 */
package com.welderio.android.foundation.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EmployeesResponse(
    val employees: List<AIEmployee> = emptyList(),
    @SerialName("principal_id") val principalId: String? = null,
    val scope: String? = null,
    /** 成员总数 / 实际返回数。 */
    val total: Int? = null,
    val shown: Int? = null,
)
