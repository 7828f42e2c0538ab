/*
 * Holds a company's id, name, plans, currency, price flag and optional error.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.ovh.Plan

internal class MoveCompany(
    val id: String,
    val name: String,
    val plans: List<Plan>,
    val currency: String,
    val listPrice: Boolean,
    val error: String? = null,
)
