/*
 * Null why removes key from problems; otherwise why is stored under key, overwriting earlier text.
 */
package org.zalvotix.admin.app

internal fun AutoSetupHub.setOrClearProblem(why: String?, key: String) {
    if (why == null) problems.remove(key) else problems[key] = why
}
