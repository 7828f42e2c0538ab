/*
 * TextPicker that is never available; each pick calls back at once with two nulls.
 */
package org.zalvotix.admin.platform

object NoTextPicker : TextPicker {
    override val available = false
    override fun pick(then: (text: String?, file: String?) -> Unit) = then(null, null)
}
