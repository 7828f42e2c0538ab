/*
 * Holds an Edit, its check state and found text; ok holds only when state is OK.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.domains.CheckState
import org.zalvotix.admin.domains.Edit

class SelfRow(
    val edit: Edit,
    val state: CheckState,
    val found: String,
) { val ok get() = state == CheckState.OK }
