/*
 * Labels each Change: ADD when before is null, REMOVE when after is null, else CHANGE.
 */
package org.zalvotix.admin.domains

enum class ChangeKind { ADD, CHANGE, REMOVE }
