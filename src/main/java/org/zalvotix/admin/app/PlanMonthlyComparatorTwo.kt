package org.zalvotix.admin.app

import org.zalvotix.admin.ovh.Plan

/** Orders plans by monthly price, cheapest first. */
class PlanMonthlyComparatorTwo<T>: Comparator<Plan> {
    /**
     * Equal prices compare as 0, so a stable sort keeps their order.
     */
    override fun compare(a: Plan, b: Plan) = compareValues(a.monthly, b.monthly)
}
