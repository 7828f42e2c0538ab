/*
 * Drops the server's LOGIN problem when again is null; the key is the id plus ":LOGIN", so id "7"
 * gives "7:LOGIN".
 */
package org.zalvotix.admin.app

import kotlin.jvm.internal.Ref

import org.zalvotix.admin.model.Server

internal suspend fun AutoSetupHub.clearLoginProblem(again: String?, s: Ref.ObjectRef<Server>) {
    if (again == null) {
        problems.remove(s.element.id + ":LOGIN")
    }
}
