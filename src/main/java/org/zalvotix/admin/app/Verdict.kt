/*
 * Defines a three-level outcome, declared in order OK, WARN, NO.
 */
package org.zalvotix.admin.app

enum class Verdict { OK, WARN, NO }
